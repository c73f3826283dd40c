/*
 * Marks a download with too little free space for its length in either location.
 */
package app.download;

import java.io.IOException;

public class NotEnoughSpaceException extends IOException {
    
    public NotEnoughSpaceException(String message) {
        super(message);
    }
    
}
