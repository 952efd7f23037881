/*
 * Shows a fixed block of text in a text area the user cannot edit. The constructor builds the text
 * once through getHistory and sets it.
 */
package dksh.tariff.gui;

import java.awt.Font;

import javax.swing.JTextArea;

public class RevisionHistory extends JTextArea
{
    public RevisionHistory()
    {
	super("");
	setEditable(false);
	// The monospaced font keeps padded continuation lines lined up under the tag column of the
	// entry above them.
	setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	setText(getHistory());
    }

    /**
     * Builds the text by appending one line at a time. Each line ends with \r\n, and a second \r\n
     * leaves a blank line that closes a group of entries.
     */
    String getHistory()
    {

	String hist = "";

	// The text has three sections, each under its own heading line: pending items, the history
	// list, and a trailing list.
	hist = hist + "Pending Enhancement : \r\n";
	hist = hist + "   - add rule for choosing result\r\n\r\n";

	hist = hist + "Revision History : \r\n";

	// Each entry starts with a three-space indent, then a stamp, then a tag. The tags add, edit,
	// fix and dis. are padded to the same width before the colon.
	hist = hist
		+ "   20210309 Robin - add  : gui result panel show start day and end day for over-day period\r\n\r\n";
	hist = hist
		+ "   20210305 Robin - edit : average cost over only apply to calculation over 1 day with at least 1 settled node\r\n";
	// A continuation line replaces the stamp with spaces of the same width, so its tag sits in the
	// same column as the first line's tag.
	hist = hist + "                  - dis. : remove average cost multiplier\r\n";
	hist = hist
		+ "                  - add  : Offspring Checking replacing Similar Path Compare to reduce node created\r\n\r\n";
	hist = hist
		+ "   20210203 Robin - dis. : transfer project TariffService to AutoSyncService to ensure same tariff engine is used for both winsock and web calculation\r\n\r\n";
	hist = hist
		+ "   20201005 Robin - edit : default rate name remove price\r\n";
	hist = hist + "                  - edit : tariff service remove net use sync service\r\n\r\n";
	hist = hist
		+ "   20200711 Robin - add  : return step analysis in text\r\n\r\n";
	hist = hist
		+ "   20190525 Robin - add  : add 10 register fields (AtoJ) for advanced setting\r\n";
	hist = hist
		+ "                  - add  : add register fields to rate setting\r\n\r\n";
	hist = hist
		+ "   20190524 Robin - add  : condition checking field : PREVIOUS_DAY_TYPE (daytype of day before entry) (Site P)\r\n";
	hist = hist
		+ "                  - add  : add ADJUSTMENT_TRANSFORM_COUNT and TOTAL_TRANSFORM_COUNT for condition checking\r\n";
	hist = hist
		+ "                  - dis. : disbale backward support for old version time coupon logic\r\n\r\n";
	hist = hist
		+ "   20190417 Robin - add  : Logic slot for logic control without step transform\r\n";
	hist = hist
		+ "                  - add  : cash coupon checking and handling\r\n\r\n";
	hist = hist
		+ "   20171230 Robin - edit : Multiply average cost compare for long parking with 2 days as 1.1x, 3 days as 1.2x, etc., max 5x\r\n\r\n";
	hist = hist
		+ "   20170210 Robin - dis. : disable Similar Path Compare, too much cpu time spend for comparing with dead nodes\r\n\r\n";
	hist = hist
		+ "   20170208 Robin - add  : re-enable exclusive slot calculation\r\n";
	hist = hist
		+ "                  - add  : pick unsettled node with less remaining time\r\n";
	hist = hist
		+ "                  - edit : limit of dead node database reduced from 4096(4k) to 2048(2k)\r\n\r\n";
	hist = hist
		+ "   20160308 Robin - add  : validity time for coupon objects , and daily coupon function (Site B)\r\n";
	hist = hist
		+ "                  - fix  : fix coupon discounted value not calculated when day end\r\n";
	hist = hist
		+ "                  - fix  : overall discounted value not calculated when using force tariff type\r\n\r\n";
	hist = hist
		+ "   20150807 Robin - fix  : step length cannot shift to next period for dual period mode (Site C)\r\n";
	hist = hist
		+ "                  - fix  : fix editor adjustment tariff type refreshing ui problem\r\n\r\n";
	hist = hist
		+ "   20150603 Robin - fix  : adjustments with coupon will not be dropped when taking same cost as regular fee\r\n";
	hist = hist
		+ "                  - fix  : skip average fee calculation and compare for unsettled node with zero processed second\r\n\r\n";
	hist = hist
		+ "   20150327 Robin - add  : function to reset global step count after applying (Reserved for Site D)\r\n";
	hist = hist
		+ "                  - add  : condition field : TIME_POINTER , REMAIN_SECONDS , CURRENT_GLOBAL_STEP (Testing with Site E)\r\n";
	hist = hist
		+ "                  - add  : execution field : GLOBAL_STEP (Testing with Site E)\r\n\r\n";
	hist = hist
		+ "   20150302 Robin - fix  : choosing result with same parking fee from regular and adjustment\r\n\r\n";
	hist = hist
		+ "   20150226 Robin - edit : coupon discount value for PMS3000 tariff service\r\n\r\n";
	hist = hist
		+ "   20150213 Robin - add  : auto backward support for time coupon logic (removed on 20190524)\r\n";
	hist = hist + "                  - add  : coupon fee reclaim calculation\r\n\r\n";
	hist = hist
		+ "   20150211 Robin - new  : new search algorithm based on Dijkstra and A*\r\n";
	hist = hist
		+ "                  - add  : switch to new profile which effective any minute in the day (not only 00:00)\r\n";
	hist = hist
		+ "                  - add  : condition field REGULAR_TRANSFORM_COUNT add for checking regular step used\r\n";
	hist = hist
		+ "                  - dis. : exclusive slot temporarily removed (re-enabled on 20170207)\r\n";
	hist = hist
		+ "                  - dis. : SLOT_RELATIVE and SLOT_ABSOLUTE cut mode disabled (re-enabled on 20150807)\r\n";
	// A line ending in \r\n\r\n closes its group. The next line starts a new stamped entry.
	hist = hist + "                  - dis. : Execution field APPLY_COUNT disabled\r\n\r\n";
	hist = hist
		+ "   20150205 Robin - edit : re-adjust apply count and max step length if step length changed to another value (Site F)\r\n";
	hist = hist
		+ "                  - edit : apply adjustment time slot even period not started , fill with regular rate between time pointer and period start (Site G)\r\n";
	hist = hist
		+ "                  - add  : regular shift process for applying single period adjustment timeslots not started (Site G)\r\n";
	hist = hist
		+ "                  - add  : separate global step and local step counter (Site G)\r\n\r\n";
	hist = hist
		+ "   20150204 Robin - edit : Step Calculation will be renamed as Step Transform\r\n";
	hist = hist
		+ "                  - edit : return only the first matching time slot in each adjustment rate\r\n";
	hist = hist
		+ "                  - fix  : re-adjust period duration if step length changed to another value , e.g. 75mins (Site F)\r\n";
	hist = hist
		+ "                  - fix  : handle all time coupons in one loop\r\n\r\n";
	hist = hist
		+ "   20150130 Robin - add  : timeslot preset save load for adjustment editor\r\n\r\n";
	hist = hist
		+ "   20141202 Robin - edit : regular step should only apply once , then search and check the adjustments again at next step (Site H)\r\n";
	hist = hist
		+ "                  - add  : step amount (once) adjustment for adjusting tolerance (Site H)\r\n\r\n";
	hist = hist
		+ "   20140904 Robin - add  : SET_ORIGINAL_STEP_INC_ROUND_UP TariffAction to fix time coupon to increase steps correctly (Site I - Site J)\r\n\r\n";
	hist = hist
		+ "   20140704 Robin - add  : function for counting seconds included (require calculation) from exclusive time slot config (Site I - Site J)\r\n\r\n";
	hist = hist
		+ "   20140702 Robin - add  : mode selection for exclusive time : reset step counter after applied , apply exclusive time in adjustment (Site I - Site J)\r\n\r\n";
	hist = hist
		+ "   20140627 Robin - add  : exclusive time slot function (Site I - Site J)\r\n\r\n";
	hist = hist
		+ "   20140612 Robin - edit : quit time calc loop if 50th day reached\r\n\r\n";
	hist = hist
		+ "   20140604 Robin - fix  : getProfileForCurrentStep should search from the back (reverse list after constructed profile store)\r\n\r\n";
	hist = hist + "   20140603 Robin - add  : complete gui implements\r\n";
	hist = hist
		+ "                  - fix  : TariffDateTime.isSameDay() may have error when dividing numbers , use simple date format and compare string\r\n\r\n";
	// Some entries carry no tag, so their text starts right after the stamp and does not line up
	// with the tag column.
	hist = hist
		+ "   20140328 Robin - choose result with coupon even the parking fee is the same\r\n\r\n";
	hist = hist + "   20140327 Robin - add  : 12hr , 24hr (Site I)\r\n";
	hist = hist
		+ "                  - edit : all useable adjustment time slot should be selected and compared (disabled on 20150204 by building another adjustment with same tariff type)\r\n\r\n";
	hist = hist
		+ "   20140326 Robin - add  : day park , night park , time coupon , minimum step\r\n\r\n";
	hist = hist
		+ "   20140325 Robin - add  : basic profile, program, slot selecting , step period adjusting\r\n\r\n";
	hist = hist
		+ "   201403xx Robin - start new tariff calculator project , useable classes and functions transferred from fee calculator\r\n\r\n";
	// This heading starts the trailing list, which uses the same indent and tag layout.
	hist = hist
		+ "Previous Version : Fee Calculator , keep revision history for reference\r\n";
	hist = hist
		+ "   20140522 Robin - fix  : found bug when calculating with minimum step and adjustment rate (Site K) \r\n\r\n";
	hist = hist
		+ "   20140204 Robin - fix  : array index out of bound exception when calculating adjustment within minimum step (Site K)\r\n\r\n";
	hist = hist
		+ "   20131210 Robin - add  : condition check - returning processing step (Site L)\r\n\r\n";
	hist = hist
		+ "   20131106 Robin - add  : calendar object changed to long , or use class static calendar\r\n\r\n";
	hist = hist
		+ "   20130905 Robin - regular rate add min step, apply when start time in that time slot , and overall steps smaller than the min step (Site K)\r\n\r\n";
	hist = hist + "   20130828 Robin - fix  : force apply cant use because FeeAdjustment not checked (Site K)\r\n\r\n";
	hist = hist + "   20130731 Robin - add more functions to get discounted details (Site F)\r\n\r\n";
	hist = hist + "   20130529 Robin - flag to disable all fee calculation debug message (Site F)\r\n\r\n";
	hist = hist + "   20130502 Robin - fix  : coupon which shift to next day (Site F)\r\n\r\n";
	// This last line ends with a single \r\n, so the text ends without a blank line.
	hist = hist + "   20130422 Robin - fix  : 45 mins coupon calc (Site F)\r\n";

	// The whole string is returned, and the constructor passes it to setText in place of the empty
	// start text.
	return hist;
    }

}
