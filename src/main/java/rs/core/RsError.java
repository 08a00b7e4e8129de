package rs.core;

/**
 * An error that a task ends with: an id for the program (e.g. "loadError", "cancelled"), a message
 * for the user and details for the log.
 */
public class RsError extends Exception {
    private final String id;
    private String details;

    public RsError(String id) {
        this(id, (String) null, null);
    }

    public RsError(String id, String message) {
        this(id, message, null);
    }

    public RsError(String id, String message, String details) {
        super(message);
        this.id = id;
        this.details = details;
    }

    /** An error that follows an earlier one, kept as its cause. */
    public RsError(String id, Throwable cause, String message) {
        super(message, cause);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /** Appends a line to the details. */
    public void addDetails(String text) {
        details = details == null ? text : details + "\n" + text;
    }

    @Override
    public String toString() {
        return "RsError(id=" + id + ", message=" + getMessage() + (details == null ? "" : ", details=" + details) + ")";
    }

    /** The message for the user, as the key that the localizer translates. */
    public String getMessageKey() {
        return getMessage();
    }

    /** Where the error was made: its own stack trace. */
    public Throwable getConstructionStack() {
        return this;
    }

    /** The message for the user, if any. */
    public String getUserMessage() {
        return getMessage();
    }

    /** The details for the developer. */
    public String getDeveloperMessage() {
        return details;
    }
}
