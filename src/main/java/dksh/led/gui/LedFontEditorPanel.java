/*
 * Shows one glyph as a grid of clickable cells and converts between the column-major byte form and
 * cell colors. The cells are JPanels added row by row to a GridLayout, so pixels[h][w] sits at row
 * h, column w. loadData paints cells from bytes, the mouse handlers repaint them by hand, and
 * getData packs them back. The attached slider, placed by the caller, resizes every cell live.
 */
package dksh.led.gui;

import dksh.util.StringTool;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LedFontEditorPanel extends JPanel implements ChangeListener {
	/**
	 * Cell size used by the three-argument constructor.
	 */
	static final int PIXEL_SIZE = 20;
	private final int fontWidth;
	private final int fontHeight;
	/**
	 * target and pressing are shared by all cells: a press on a cell sets both, entering another
	 * cell while pressing paints it, and a release or leaving the grid clears the flag.
	 */
	private Color target = Color.BLACK;
	private boolean pressing = false;
	final JPanel[][] pixels;
	final byte[] fontData;
	/**
	 * The range is 5 to 50. The starting value is replaced in the constructor before the listener
	 * is added, so setup fires no resize.
	 */
	JSlider slide = new JSlider(JSlider.VERTICAL, 5, 50, 30);

	public LedFontEditorPanel(int fontWidth, int fontHeight, byte[] fontData) {
		this(fontWidth, fontHeight, fontData, PIXEL_SIZE);
	}

	public LedFontEditorPanel(int fontWidth, int fontHeight, byte[] fontData, int pixelSize) {
		super(new GridLayout(fontHeight, fontWidth, 0, 0));
		this.fontWidth = fontWidth;
		this.fontHeight = fontHeight;
		this.fontData = fontData;
		this.slide.setValue(pixelSize);
		this.slide.setMajorTickSpacing(5);
		this.slide.setMinorTickSpacing(1);
		this.slide.setPaintLabels(true);
		this.slide.setPaintTicks(true);
		this.slide.addChangeListener(this);
		this.setBorder(new LineBorder(Color.DARK_GRAY));
		this.pixels = new JPanel[fontHeight][fontWidth];
		// Clears the drag flag when the pointer leaves the whole grid, so re-entering with the
		// button up does not paint.
		this.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				LedFontEditorPanel.this.pressing = false;
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
				LedFontEditorPanel.this.pressing = false;
			}
		});
		for (int h = 0; h < fontHeight; h++) {
			for (int w = 0; w < fontWidth; w++) {
				final int fh = h;
				final int fw = w;
				this.pixels[h][w] = new JPanel();
				this.pixels[h][w].setBorder(new LineBorder(Color.LIGHT_GRAY));
				this.pixels[h][w].setMinimumSize(new Dimension(pixelSize, pixelSize));
				this.pixels[h][w].setPreferredSize(new Dimension(pixelSize, pixelSize));
				this.pixels[h][w].setMaximumSize(new Dimension(pixelSize, pixelSize));
				this.pixels[h][w].setSize(new Dimension(pixelSize, pixelSize));
				this.pixels[h][w].setOpaque(true);
				this.pixels[h][w].setBackground(Color.WHITE);
				this.pixels[h][w].addMouseListener(new MouseListener() {
					@Override
					public void mouseClicked(MouseEvent e) {
					}

					@Override
					public void mousePressed(MouseEvent e) {
						// The left button paints black and the right paints white; any other
						// button leaves pressing unchanged.
						if (e.getButton() == MouseEvent.BUTTON1) {
							LedFontEditorPanel.this.pressing = true;
							LedFontEditorPanel.this.target = Color.BLACK;
						} else if (e.getButton() == MouseEvent.BUTTON3) {
							LedFontEditorPanel.this.pressing = true;
							LedFontEditorPanel.this.target = Color.WHITE;
						}
						if (LedFontEditorPanel.this.pressing) {
							LedFontEditorPanel.this.pixels[fh][fw].setBackground(LedFontEditorPanel.this.target);
						}
					}

					@Override
					public void mouseReleased(MouseEvent e) {
						LedFontEditorPanel.this.pressing = false;
					}

					@Override
					public void mouseEntered(MouseEvent e) {
						if (LedFontEditorPanel.this.pressing) {
							LedFontEditorPanel.this.pixels[fh][fw].setBackground(LedFontEditorPanel.this.target);
						}
					}

					@Override
					public void mouseExited(MouseEvent e) {
					}
				});
				this.add(this.pixels[h][w]);
			}
		}
		// A null array leaves every cell white.
		if (null != fontData) {
			this.loadData(fontData);
		}
	}

	public JSlider getSlide() {
		return this.slide;
	}

	// Each column is stored as hByte consecutive bytes, the top pixel in the highest bit.
	public void loadData(byte[] data) {
		for (int w = 0; w < this.fontWidth; w++) {
			int hByte = this.fontHeight / 8 + (this.fontHeight % 8 > 0 ? 1 : 0);
			// Column w starts at byte hByte*w; with height 12, column 3 uses bytes 6 and 7.
			int wIndex = hByte * w;
			for (int h = 0; h < hByte; h++) {
				int hIndex = wIndex + h;
				String binary = StringTool.getBinaryString(data[hIndex]);
				// The row limit skips the unused bits of a column's last byte: with height 12, the
				// second byte feeds rows 8 to 11 from its first four characters only.
				for (int i = 0; ((i < 8) && (i + (h * 8) < this.fontHeight)); i++) {
					if ('1' == binary.charAt(i)) {
						this.pixels[i + (h * 8)][w].setBackground(Color.BLACK);
					} else {
						this.pixels[i + (h * 8)][w].setBackground(Color.WHITE);
					}
				}
			}
		}
	}

	/**
	 * Reverts to the array passed at construction, which this class only reads.
	 */
	public void reload() {
		loadData(this.fontData);
	}

	public byte[] getData() {
		int hByte = this.fontHeight / 8 + (this.fontHeight % 8 > 0 ? 1 : 0);
		byte[] data = new byte[hByte * this.fontWidth];
		for (int w = 0; w < this.fontWidth; w++) {
			int wIndex = hByte * w;
			for (int h = 0; h < hByte; h++) {
				// Starts at all zeros, so bits past fontHeight in the last byte stay 0.
				byte[] binary = "00000000".getBytes();
				for (int i = 0; ((i < 8) && (i + (h * 8) < this.fontHeight)); i++) {
					// The identity check works because every black cell gets the Color.BLACK
					// constant itself.
					if (Color.BLACK == this.pixels[i + (h * 8)][w].getBackground()) {
						binary[i] = '1';
					}
				}
				// Parses an int from 0 to 255 and narrows it, so "10000000" becomes (byte) -128,
				// which has the same bit pattern.
				data[wIndex + h] = (byte) Integer.parseInt(new String(binary), 2);
			}
		}
		return data;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Applies the slider value to every cell and sets the grid's minimum size to match; 16
		// columns at 20 give a minimum width of 320.
		for (int h = 0; h < this.pixels.length; h++) {
			for (int w = 0; w < this.pixels[h].length; w++) {
				this.pixels[h][w].setMinimumSize(new Dimension(this.slide.getValue(), this.slide.getValue()));
				this.pixels[h][w].setPreferredSize(new Dimension(this.slide.getValue(), this.slide.getValue()));
				this.pixels[h][w].setMaximumSize(new Dimension(this.slide.getValue(), this.slide.getValue()));
				this.pixels[h][w].setSize(new Dimension(this.slide.getValue(), this.slide.getValue()));
			}
		}
		this.setMinimumSize(new Dimension(this.pixels[0].length * this.slide.getValue(), this.pixels.length
				* this.slide.getValue()));
		this.validate();
		this.repaint();
		// Revalidates each ancestor and the top-level window so the scroll pane and dialog lay out
		// the new size.
		for (Container c = this.getParent(); c != null; c = c.getParent()) {
			c.validate();
			c.repaint();
			if ((c instanceof JPanel) && (null != (((JPanel) c)).getTopLevelAncestor())) {
				((JPanel) c).getTopLevelAncestor().validate();
				((JPanel) c).getTopLevelAncestor().repaint();
			}
		}
	}
}
