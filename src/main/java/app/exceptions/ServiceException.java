/*
 * IOException subtype carrying an integer error code exposed through getErrorCode.
 */
package app.exceptions;

import java.io.IOException;

public class ServiceException extends IOException {

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
