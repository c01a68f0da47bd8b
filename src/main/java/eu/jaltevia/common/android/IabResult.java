package eu.jaltevia.common.android;

/** Represents the result of an in-app billing operation. A result is composed of a response code (an integer) and
 * possibly a message (String). You can get those by calling {@link #getResponse} and {@link #getMessage()},
 * respectively. You can also inquire whether a result is a success or a failure by calling {@link #isSuccess()}
 * and {@link #isFailure()}.
 */
public class IabResult {
    public final int response;
    public final String message;
    public IabResult(int response, String message) {
        this.response = response;
        // A blank message is replaced by the response description. Otherwise the description is
        // appended, as in "timeout (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        }
        else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public String getMessage() { return message; }
    public int getResponse() { return response; }
    /**
     * Only response code 0 counts as success.
     */
    public boolean isSuccess() { return response == 0; }
    public boolean isFailure() { return !isSuccess(); }
    /** {@inheritDoc} */
    @Override
    public String toString() { return "IabResult: " + getMessage(); }

}
