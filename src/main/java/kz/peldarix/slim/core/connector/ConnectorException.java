/*
 * Checked exception that carries two texts: a log message, which is also the exception message,
 * and a separate message meant for the user, such as localized text.
 */
package kz.peldarix.slim.core.connector;

/**
 * Connector Exception
 */
public class ConnectorException extends Exception {
    /**
     * Starts equal to getMessage(); setLogMessage changes only this field, never the Throwable
     * message.
     */
    private String logMessage;
    private String userMessage;

    public ConnectorException(String message, String userMessage) {
        super(message);
        this.logMessage = message;
        this.userMessage = userMessage;
    }

    public ConnectorException(String message, Throwable cause, String userMessage) {
        super(message, cause);
        this.logMessage = message;
        this.userMessage = userMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }
}
