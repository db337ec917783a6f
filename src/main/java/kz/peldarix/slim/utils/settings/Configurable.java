/*
 * Lets a form restore and store its layout through WindowSettings.
 */
package kz.peldarix.slim.utils.settings;

public interface Configurable {
    public void loadFromSettings(WindowSettings settings);
    public void saveToSettings(WindowSettings settings);
}
