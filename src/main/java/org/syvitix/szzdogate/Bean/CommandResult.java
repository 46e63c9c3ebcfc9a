/*
 * Plain holder for a result code and two messages; the fields are public and can be changed after
 * construction.
 */
package org.syvitix.szzdogate.Bean;

/**
 * Outcome of a storage or shell operation: result 0 means success, any other value is the
 * caller's failure code; the messages carry the text to show (or a command's output).
 */
public class CommandResult {
    public int result;
    public String successMsg;
    public String errorMsg;

    /**
     * Starts both messages as empty strings, never null.
     */
    public CommandResult(int result) {
        this(result, "", "");
    }

    public CommandResult(int result, String successMsg, String errorMsg) {
        this.result = result;
        this.successMsg = successMsg;
        this.errorMsg = errorMsg;
    }
}
