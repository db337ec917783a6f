/*
 * Lazily creates one StradeService on the first call and returns that same instance on later
 * calls.
 */
package kz.peldarix.slim.core.service;

/**
 * StradeService Factory
 */
public class StradeServiceFactory {
	
	private static StradeService service = null;
	
	public static StradeService getService() {
		if (service == null) {
			service = new StradeService();
		}
		return service;
	}
}
