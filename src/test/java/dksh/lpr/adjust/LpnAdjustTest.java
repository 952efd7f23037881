/*
 * Checks the plate adjusters on their own. Hong Kong adjusting changes confusable capitals and
 * rescores confidence by colours, pattern, length and characters, while Macau adjusting returns
 * text and confidence unchanged.
 */
package dksh.lpr.adjust;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class LpnAdjustTest {
	static final Color WHITE = Color.WHITE, BLACK = Color.BLACK, GREY = Color.GRAY;

	/** Hong Kong: I, O and Q read as digits; confidence by colours, letter/digit pattern and length. */
	@Test
	void hongKong() {
		HongKongLpnAdjust hk = new HongKongLpnAdjust();
		assertEquals("AB1002", hk.adjust("ABIOQ2"));
		assertEquals("io", hk.adjust("io"), "only capitals are confused");
		assertNull(hk.adjust(null));
		assertEquals("", hk.adjust(""));

		// Grey on grey adds nothing; two letters and four digits give +200, and six characters
		// cost 20.
		assertEquals(50 + 200 - 20, hk.adjustConfidence("AB1234", 50, GREY, GREY));
		// White on black adds 100 twice, and two letters with three digits add 150.
		assertEquals(50 + 100 + 100 + 150, hk.adjustConfidence("AB123", 50, WHITE, BLACK));
		assertEquals(50 + 90, hk.adjustConfidence("AB12", 50, GREY, GREY));
		assertEquals(50 + 80, hk.adjustConfidence("A1234", 50, GREY, GREY));
		assertEquals(50 - 50, hk.adjustConfidence("1117", 50, GREY, GREY), "runs of 1, 7 or U are suspicious");
		assertEquals(50 - 20, hk.adjustConfidence("ABC1234", 50, GREY, GREY), "too long for a pattern");
		assertEquals(50 - 1000, hk.adjustConfidence("\u7ca4\u7ca4123", 50, GREY, GREY), "non-ASCII costs 1000 once");
	}

	/** Macau: the text and the confidence are kept as read. */
	@Test
	void macau() {
		MacauLpnAdjust mo = new MacauLpnAdjust();
		assertEquals("MI1O2Q", mo.adjust("MI1O2Q"));
		assertEquals(42, mo.adjustConfidence("MA1234", 42, WHITE, BLACK));
	}
}
