/*
 * Two choices: GROUP and WINDOW.
 */
package kz.peldarix.slim.ui;

public enum ViewType {
	GROUP,
	WINDOW,
}
