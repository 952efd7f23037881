/*
 * Detects change between two images by cutting them into a grid of comparex by comparey blocks,
 * comparing each block's brightness after a grayscale step, and drawing the results onto an image
 * made from the second input. Blocks whose difference exceeds factorA are flagged in changed.
 * Flagged blocks are then grouped into objects, either as connected regions (CONT) or as fully
 * changed rectangles (RECT). Callers supply images, choose parameters (which reset the dead zone),
 * may restrict the valid zone, run compare, and then read match, matchCount, objectPoints and the
 * annotated image. Every grid array is indexed [row][column].
 */
package dksh.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;

import javax.swing.GrayFilter;

/**
 * Image Comparison
 */
public class ImageCompare {

    private static final Color VALID_TEXT_COLOR = new Color(0x009aff);
    private static final Color INVALID_TEXT_COLOR = new Color(0x003d7b);
    public static final int RECT = 0;
    public static final int CONT = 1;

    protected BufferedImage img1 = null;
    protected BufferedImage img2 = null;
    protected BufferedImage imgc = null;

    /**
     * Grid size in blocks: comparex columns and comparey rows.
     */
    protected int comparex = 0, comparey = 0;
    /**
     * factorA is the threshold for brightness difference; factorD scales the divisor in
     * getAverageBrightness.
     */
    protected int factorA = 0, factorD = 10;

    protected boolean match = false;
    /**
     * In CONT mode this counts the changed blocks in accepted regions; in RECT mode it counts
     * fitting windows.
     */
    protected int matchCount = 0;
    protected int mode = RECT;
    /**
     * Per-block flags from the last compare; dead blocks stay false. Null before compare and after
     * clear.
     */
    protected boolean[][] changed;
    
    protected boolean objectFound = false;
    /**
     * Grid coordinates (column, row) of blocks in found objects, each stored once.
     */
    protected final ArrayList<Point> objectPoints = new ArrayList<>();
    /**
     * In RECT mode this is the window size in blocks; in CONT mode objectWidth is the minimum
     * region size. The default -1 lets CONT accept every region and leaves RECT finding nothing.
     */
    protected int objectWidth = -1;
    protected int objectHeight = -1;
    
    /**
     * Built while comparex and comparey are still 0, so it is empty until autoSetParameters
     * replaces it in the constructor.
     */
    protected boolean[][] deadZone = new boolean[comparex][comparey];

    public ImageCompare(String file1, String file2) {

        this(ImageProcessor.loadJPG(file1), ImageProcessor.loadJPG(file2));

    }

    public ImageCompare(Image img1, Image img2) {

        this(ImageProcessor.imageToBufferedImage(img1), ImageProcessor.imageToBufferedImage(img2));

    }

    /**
     * autoSetParameters sets a 10 by 10 grid with both factors at 10; the mode stays RECT.
     */
    public ImageCompare(BufferedImage img1, BufferedImage img2) {

        this.img1 = img1;
        this.img2 = img2;

        autoSetParameters();

    }

    /**
     * Replaces the images but keeps the grid, the mode and the dead zone.
     */
    public void setImages(Image img1, Image img2) {
        this.img1 = ImageProcessor.imageToBufferedImage(img1);
        this.img2 = ImageProcessor.imageToBufferedImage(img2);
    }

    /**
     * Leaves no images, so setImages must supply new ones before the next compare.
     */
    public void clear() {
        if (null != this.img1) {
            this.img1.flush();
            this.img1 = null;
        }
        if (null != this.img2) {
            this.img2.flush();
            this.img2 = null;
        }
        if (null != this.imgc) {
            this.imgc.flush();
            this.imgc = null;
        }
        this.changed = null;
        // A fresh array makes every block live again and discards any setValidZone restriction.
        this.deadZone = new boolean[comparey][comparex];
        this.point = null;
        this.objectPoints.clear();
    }

    protected void autoSetParameters() {

        comparex = 10;
        comparey = 10;

        factorA = 10;
        factorD = 10;

        deadZone = new boolean[comparey][comparex];
    }

    /**
     * Leaves the mode and object size unchanged.
     */
    public void setParameters(int x, int y, int factorA, int factorD) {

        comparex = x;
        comparey = y;

        this.factorA = factorA;
        this.factorD = factorD;

        deadZone = new boolean[comparey][comparex];
    }

    public void setParameters(int x, int y, int factorA, int factorD, int objectWidth, int objectHeight) {
        this.setParameters(x, y, factorA, factorD, RECT, objectWidth, objectHeight);
    }
    
    /**
     * objectSize goes into objectWidth, which CONT mode reads as the minimum region size.
     */
    public void setParameters(int x, int y, int factorA, int factorD, int objectSize) {
        this.setParameters(x, y, factorA, factorD, CONT, objectSize, -1);
    }
    
    public void setParameters(int x, int y, int factorA, int factorD, int method, int objectWidth, int objectHeight) {

        comparex = x;
        comparey = y;

        this.factorA = factorA;
        this.factorD = factorD;
        
        this.objectWidth = objectWidth;
        this.objectHeight = objectHeight;
        this.mode = method;

        deadZone = new boolean[comparey][comparex];
    }
    
    /**
     * Marks every block outside the rectangle as dead. Because it only ever sets flags, repeated
     * calls intersect their zones, and it must follow setParameters, which reallocates deadZone.
     * Example: with comparex 10, vx 2 and width 3, columns 2 to 4 stay live and the rest become
     * dead. Returns false without changes when vx or vy lies past the grid.
     */
    public boolean setValidZone(int vx, int vy, int width, int height) {
        if (vx >= comparex) {
            return false;
        }
        if (vy >= comparey) {
            return false;
        }
        
        for (int y = 0; y< comparey; y++) {
            for (int x = 0; x< comparex; x++) {
                if (x < vx) {
                    deadZone[y][x] = true;
                } else if (x > (vx + width - 1)) {
                    deadZone[y][x] = true;
                } else if (y < vy) {
                    deadZone[y][x] = true;
                } else if (y > (vy + height - 1)) {
                    deadZone[y][x] = true;
                }
            }
        }
        
        return true;
    }

    public void compare() {

        // imgc is taken from the second image before the grayscale step, so annotations are drawn
        // on its colour version.
        imgc = ImageProcessor.imageToBufferedImage(img2);
        final Graphics2D gc = imgc.createGraphics();

        // Both fields are replaced by grayscale versions, so a repeated compare works on images
        // that are already gray.
        img1 = ImageProcessor.imageToBufferedImage(GrayFilter.createDisabledImage((Image) img1));
        img2 = ImageProcessor.imageToBufferedImage(GrayFilter.createDisabledImage((Image) img2));

        // Integer division drops leftover pixels: a width of 645 with 10 columns gives 64-pixel
        // blocks and ignores the last 5 pixel columns.
        int blocksx = img1.getWidth() / comparex;
        int blocksy = img1.getHeight() / comparey;

        // blocksx / 2 is integer division done before the float conversion, so 64-pixel blocks
        // give a font size of 34.
        float fontSize = (blocksx / 2) + 2;

        int b1, b2, diff;

        match = true;
        this.matchCount = 0;
        changed = new boolean[comparey][comparex];

        for (int y = 0; y < comparey; y++) {
            for (int x = 0; x < comparex; x++) {
                
                if (!deadZone[y][x]) {
                    // Each sample is blocksx-1 by blocksy-1 pixels, so the last pixel row and
                    // column of each block are not measured.
                    b1 = getAverageBrightness(img1.getSubimage(x * blocksx, y * blocksy, blocksx - 1, blocksy - 1));
                    b2 = getAverageBrightness(img2.getSubimage(x * blocksx, y * blocksy, blocksx - 1, blocksy - 1));

                    diff = Math.abs(b1 - b2);

                    // diff compares the scaled values from getAverageBrightness, so factorA must
                    // be chosen on that scale.
                    if (diff > factorA) {
                        gc.setColor(Color.RED);
                        gc.drawRect(x * blocksx, y * blocksy, blocksx - 1, blocksy - 1);
                        gc.setColor(VALID_TEXT_COLOR);
                        gc.setFont(gc.getFont().deriveFont(fontSize));
                        gc.setFont(gc.getFont().deriveFont(Font.BOLD));
                        // The label shows diff capped at 99.
                        gc.drawString((diff > 10 ? "" : " ") + (diff > 99 ? 99 : diff), (x * blocksx) + (fontSize / 3), (y * blocksy) + ((blocksy + fontSize - 2) / 2));
                        match = false;
                    } else {
                        gc.setColor(INVALID_TEXT_COLOR);
                        gc.setFont(gc.getFont().deriveFont(fontSize));
                        gc.setFont(gc.getFont().deriveFont(Font.PLAIN));
                        gc.drawString((diff > 10 ? "" : " ") + (diff > 99 ? 99 : diff), (x * blocksx) + (fontSize / 3), (y * blocksy) + ((blocksy + fontSize - 2) / 2));
                    }

                    changed[y][x] = diff > factorA;
                } else {
                    // Dead blocks get only a gray outline and keep changed false.
                    gc.setColor(Color.DARK_GRAY);
                    gc.drawRect(x * blocksx, y * blocksy, blocksx - 1, blocksy - 1);
                }
            }
        }
        
        objectFound = false;
        objectPoints.clear();
        // Any mode other than CONT falls through to the rectangle search.
        switch (mode) {
            case CONT: {
                //Draw continuity, for simplicity of no ratio, be careful when dealing with ratio
                boolean[][] checked = new boolean[comparey][comparex];
                // checked spans all regions, so each connected region is flooded only once,
                // starting from its first block in row-major order.
                for (int y = 0; y < changed.length; y++) {
                    for (int x = 0; x < changed[y].length; x++) {
                        //If not changed or checked, continue
                        if (!changed[y][x]) {
                            continue;
                        }
                        if (checked[y][x]) {
                            continue;
                        }
                        //Flood fill for continuity
                        boolean[][] newChecked = new boolean[comparey][comparex];
                        // Shadows the field and counts the blocks of this region only.
                        int matchCount = 0;
                        
                        Point oriPoint = new Point(x, y);
                        ArrayList<Point> list = new ArrayList<>();
                        list.add(oriPoint);
                        // Breadth-first flood over the four edge neighbours; points outside the
                        // grid, unchanged or already checked are dropped when they are taken from
                        // the queue.
                        while (!list.isEmpty()) {
                            Point p = list.remove(0);
                            
                            //Point inside array, not yet checked and changed
                            if (p.x >= 0 && p.x < comparex && p.y >= 0 && p.y < comparey) {
                                if (!checked[p.y][p.x]) {
                                    if (changed[p.y][p.x]) {
                                        checked[p.y][p.x] = true;
                                        newChecked[p.y][p.x] = true;
                                        matchCount++;
                                        list.add(new Point(p.x, p.y + 1));
                                        list.add(new Point(p.x, p.y - 1));
                                        list.add(new Point(p.x + 1, p.y));
                                        list.add(new Point(p.x - 1, p.y));
                                    }
                                }
                            }
                        }
                        // A region is accepted when its block count reaches objectWidth. For
                        // example, with objectSize 3 an L shape of three blocks passes and adds 3
                        // to the field matchCount.
                        if (matchCount >= this.objectWidth) {
                            //1 consecutive thing found
                            this.matchCount+=matchCount;
                            objectFound = true;
                            // newChecked holds only this region, so only its blocks are recorded
                            // and outlined in green.
                            for (int yy = 0; yy < newChecked.length; yy++) {
                                for (int xx = 0; xx < newChecked[yy].length; xx++) {
                                    if (newChecked[yy][xx]) {
                                        point = new Point(xx, yy);
                                        if (!objectPoints.contains(point)) {
                                            objectPoints.add(point);
                                        }

                                        gc.setColor(Color.GREEN);
                                        gc.drawRect(xx * blocksx, yy * blocksy, blocksx - 1, blocksy - 1);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            default: {
                //Draw rect
                boolean sizeMatch;
                // Without a positive width and height nothing is searched and objectFound stays
                // false.
                if (objectWidth > 0 && objectHeight > 0) {

                    // Each changed block is tried as the top-left corner of an objectWidth by
                    // objectHeight window.
                    for (int y = 0; y < changed.length; y++) {
                        for (int x = 0; x < changed[y].length; x++) {
                            if (!changed[y][x]) {
                                continue;
                            }
                            sizeMatch = true;
                            //Pre calculate if it will fit the size in the matrix
                            LOOP:
                            for (int cx = x; cx <= (x + objectWidth - 1); cx++) {
                                // The window fails at its first unchanged block or at any block
                                // past the grid edge.
                                for (int cy = y; cy <= (y + objectHeight - 1); cy++) {
                                    if (cy < changed.length && cx < changed[cy].length) {
                                        if (!changed[cy][cx]) {
                                            sizeMatch = false;
                                            break LOOP;
                                        }
                                    } else {
                                        sizeMatch = false;
                                        break LOOP;
                                    }
                                }
                            }

                            //We found 1 matrix of the object size where every block is changed
                            if (sizeMatch) {
                                //1 thing found
                                this.matchCount++;
                                
                                // Overlapping windows each count: a 3 by 2 changed area with a 2
                                // by 2 object gives two windows and a matchCount of 2, while
                                // shared blocks enter objectPoints once.
                                objectFound = true;

                                for (int cx = x; cx <= (x + objectWidth - 1); cx++) {
                                    for (int cy = y; cy <= (y + objectHeight - 1); cy++) {
                                        point = new Point(cx, cy);
                                        if (!objectPoints.contains(point)) {
                                            objectPoints.add(point);
                                        }

                                        gc.setColor(Color.GREEN);
                                        gc.drawRect(cx * blocksx, cy * blocksy, blocksx - 1, blocksy - 1);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Null before compare and after clear.
     */
    public BufferedImage getChangeIndicator() {
        return imgc;
    }
    
    public boolean[][] getChangeArray() {
        return changed;
    }
    
    public ArrayList<Point> getObjectPoints() {
        return this.objectPoints;
    }

    /**
     * Sums band 0 over every pixel, then divides by (width / factorD) * (height / factorD) rather
     * than by the pixel count, so the result is about the mean times factorD squared. Example: a
     * 63 by 47 block with every sample at 100 and factorD 10 gives 296100 / 24 = 12337. A width or
     * height below factorD makes the divisor 0 and throws ArithmeticException.
     */
    protected int getAverageBrightness(BufferedImage img) {

        Raster r = img.getData();
        int total = 0;

        for (int y = 0; y < r.getHeight(); y++) {
            for (int x = 0; x < r.getWidth(); x++) {
                total += r.getSample(r.getMinX() + x, r.getMinY() + y, 0);
            }
        }

        return total / ((r.getWidth() / factorD) * (r.getHeight() / factorD));

    }

    public int getMatchCount() {
        return this.matchCount;
    }
    
    /**
     * True only if no live block exceeded factorA in the last compare; false before any compare.
     */
    public boolean match() {
        return match;
    }
    
    public boolean isObjectFound() {
        return objectFound;
    }

    /**
     * Scratch field reused while object points are recorded; clear sets it to null.
     */
    private Point point;
}
