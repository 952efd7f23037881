/*
 * Holds two images and a line count in public final fields, set once by the constructor.
 */
package dksh.image;

import java.awt.Image;

public class HoughLineResult {

    public final Image canny;
    public final Image canny_hough;
    public final int totalLines;

    public HoughLineResult(Image canny, Image canny_hough, int totalLines) {
        this.canny = canny;
        this.canny_hough = canny_hough;
        this.totalLines = totalLines;
    }
}
