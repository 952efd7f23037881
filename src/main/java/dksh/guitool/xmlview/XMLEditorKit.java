package dksh.guitool.xmlview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Editor kit for a JEditorPane that shows XML text with colours: tags, attribute names, attribute
 * values and comments each have their own colour. The text itself is kept as it is.
 */
public class XMLEditorKit extends StyledEditorKit implements ViewFactory {

	static final Color TAG = new Color(0, 0, 160);
	static final Color ATTRIBUTE = new Color(127, 0, 85);
	static final Color VALUE = new Color(42, 0, 255);
	static final Color COMMENT = new Color(63, 127, 95);
	static final Color TEXT = Color.BLACK;

	/**
	 * A comment, the start of a tag with its name, an attribute name with its '=', a quoted value,
	 * or the end of a tag.
	 */
	private static final Pattern TOKEN = Pattern.compile("(<!--.*?-->)|(</?[^\\s>/]*)|(\\s+[\\w:.-]+\\s*=)|(\"[^\"]*\"|'[^']*')|(/?>)");


	@Override
	public Document createDefaultDocument() {
		// A plain document, so the text holds no styles. All colour is applied by XMLView when it
		// paints.
		return new PlainDocument();
	}


	@Override
	public ViewFactory getViewFactory() {
		// The kit is its own view factory, so every element is drawn by an XMLView.
		return this;
	}


	@Override
	public View create(Element element) {
		return new XMLView(element);
	}


	/**
	 * Paints each line in pieces, one colour per kind of XML token.
	 */
	static class XMLView extends PlainView {

		XMLView(Element element) {
			super(element);
			// Tabs expand to 4 columns. drawTabbedText reads this when it uses this view as its
			// TabExpander.
			getDocument().putProperty(PlainDocument.tabSizeAttribute, 4);
		}


		@Override
		protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException {
			Document doc = getDocument();
			String text = doc.getText(p0, p1 - p0);
			Segment segment = new Segment();
			Matcher m = TOKEN.matcher(text);
			// End of the last painted token, counted from p0. A gap between tokens is painted as
			// text, or as a value while inside a tag.
			int last = 0;
			// Starts false on every call, so a tag opened in an earlier piece of text is not known
			// here.
			boolean inTag = false;
			while (m.find()) {
				if (m.start() > last) {
					x = paint(g, x, y, p0 + last, p0 + m.start(), inTag ? VALUE : TEXT, segment);
				}
				Color color;
				if (null != m.group(1)) {
					color = COMMENT;
				} else if (null != m.group(2)) {
					color = TAG;
					inTag = true;
				} else if (null != m.group(3)) {
					// Outside a tag, a match such as " a =" in element content stays ordinary
					// text.
					color = inTag ? ATTRIBUTE : TEXT;
				} else if (null != m.group(4)) {
					color = inTag ? VALUE : TEXT;
				} else {
					color = TAG;
					inTag = false;
				}
				x = paint(g, x, y, p0 + m.start(), p0 + m.end(), color, segment);
				last = m.end();
			}
			// Text after the last token keeps the plain text colour.
			if (last < text.length()) {
				x = paint(g, x, y, p0 + last, p1, TEXT, segment);
			}
			return x;
		}


		private float paint(Graphics2D g, float x, float y, int p0, int p1, Color color, Segment segment)
				throws BadLocationException {
			// Refills the one Segment given by the caller, so a line does not allocate one per
			// token.
			getDocument().getText(p0, p1 - p0, segment);
			g.setColor(color);
			// Returns the x after the drawn text, so each piece starts where the one before ended.
			return Utilities.drawTabbedText(segment, x, y, g, this, p0);
		}
	}
}
