/*
 * Drives IOBoard against BoardPeer, a board simulated on loopback. setUp moves aside the encoded
 * config and each barrier type's config file, then writes a port setting that points at the peer.
 * start writes the board settings, queues every event the board reports and waits for the
 * connection event. Tests then set peer inputs and wait for the matching event, or call barrier
 * commands and search the bytes the peer received after a recorded mark. tearDown closes the
 * board, the peer and then the work directory, which restores the moved files.
 */
package dksh.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * IOBoard on a DataPort to a board simulated on 127.0.0.1 (BoardPeer), with its settings in
 * config/device_port.xml and config/device_ioboard.xml.
 */
@Timeout(30)
class IOBoardTest {
	/**
	 * Input bit numbers in the mapping WorkDir.ioBoardConfig writes: bit 2 is HS, bit 7 is PL and
	 * bit 15 is TB.
	 */
	static final int HS = 2, PL = 7, TB = 15;

	WorkDir dir;
	BoardPeer peer;
	IOBoard iob;
	final LinkedBlockingQueue<IOBoardEvent> events = new LinkedBlockingQueue<>();

	@BeforeEach
	void setUp() throws Exception {
		dir = new WorkDir();
		dir.keep(IOBoard.ENCODED_CONFIG);
		for (BarrierType type : BarrierType.values())
			if (!type.getConfig().isEmpty())
				dir.keep(new File(type.getConfig()));
		peer = new BoardPeer();
		dir.write("config/device_port.xml", "<PortSetting><IOboard>" + peer.portString() + "</IOboard></PortSetting>");
	}

	@AfterEach
	void tearDown() throws Exception {
		// iob stays null when a test fails before start creates it, and the peer and files must
		// still be released.
		if (null != iob)
			iob.close();
		peer.close();
		dir.close();
	}

	void start(int version, String barrier, int plDebounce) throws Exception {
		dir.write("config/device_ioboard.xml", WorkDir.ioBoardConfig(version, barrier, plDebounce));
		iob = new IOBoard();
		iob.addIOBoardListener(events::add);
		iob.init();
		await(IOBoardTriggerSource.CONNECTION, IOBoardTriggerType.READ_NORMAL);
	}

	/**
	 * Drops events of other sources or types until one matches, polling 100 ms at a time, and
	 * fails after about 5 s; dropped events are gone for later waits, so waits must follow the
	 * order in which events arrive.
	 */
	IOBoardEvent await(IOBoardTriggerSource source, IOBoardTriggerType type) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			IOBoardEvent e = events.poll(100, TimeUnit.MILLISECONDS);
			if (null != e && e.triggerSource == source && e.triggerType == type)
				return e;
		}
		throw new AssertionError("no " + source + " " + type);
	}

	@Test
	void inputChangeIsAnEventAndBarrierCommandsGoOutAsBytes() throws Exception {
		start(2, "ELKA", 500);
		assertEquals(2, iob.getVersion());

		peer.input(HS, true);
		await(IOBoardTriggerSource.HS, IOBoardTriggerType.RISING);
		assertTrue(iob.getIOState(IOBoardTriggerSource.HS));

		// Only bytes after this mark count, so bytes sent before the command cannot satisfy the
		// wait.
		int mark = peer.received().length;
		assertTrue(iob.barrierUp(false));
		// ARM_UP_PULSE ':' with the pulse width in 0.1 s
		int up = peer.waitFor(mark, 2000, '#', ':', 10);
		assertTrue(up >= 0, peer.toString());
		assertTrue(iob.barrierDown());
		// Searching from the position of the up command means the down command must come after it.
		assertTrue(peer.waitFor(up, 2000, '#', ';', 10) > up, peer.toString());
	}

	@Test
	void triggersRiseFallHoldAndDebounce() throws Exception {
		start(2, "ELKA", 200);
		iob.setLongPress(1);
		iob.setTicketButton(true);

		peer.input(TB, true);
		await(IOBoardTriggerSource.TB, IOBoardTriggerType.RISING);
		long pressed = System.currentTimeMillis();
		await(IOBoardTriggerSource.TB, IOBoardTriggerType.HOLD);
		// setLongPress(1) makes the hold follow about one second after the rise; 900 ms leaves 100
		// ms for timing slack.
		assertTrue(System.currentTimeMillis() - pressed >= 900);
		peer.input(TB, false);
		await(IOBoardTriggerSource.TB, IOBoardTriggerType.FALLING);

		// a loop is debounced first, then rises once stable for its debouncing time
		peer.input(PL, true);
		await(IOBoardTriggerSource.PL, IOBoardTriggerType.DEBOUNCING);
		IOBoardEvent rising = await(IOBoardTriggerSource.PL, IOBoardTriggerType.RISING);
		assertNotNull(rising);
		assertTrue(iob.getIOState(IOBoardTriggerSource.PL));
	}

	@Test
	void ledModesAndSequencedBarrierCommandOnVersion3() throws Exception {
		start(3, "VIRTUAL", 0);
		// all LEDs start on: with nothing present both go OFF, the barrier LED stays AUTO
		int off = peer.waitFor(0, 3000, '#', '^', 0x10, 0x11);
		assertTrue(off >= 0, peer.toString());

		// presence with the ticket button enabled: button LED flashes 1000 ms 80/20
		iob.setTicketButton(true);
		peer.input(PL, true);
		// off + 4 starts past the four-byte frame matched above, so only a later LED frame can
		// match.
		assertTrue(peer.waitFor(off + 4, 3000, '#', '^', 0x30, 0x11) > off, peer.toString());

		// BARRIER_UP_ONLY carries a new sequence, the board's echo must return it
		int mark = peer.received().length;
		assertTrue(iob.barrierUp(false));
		assertTrue(peer.waitFor(mark, 2000, '#', 'N', 1, 10) >= 0, peer.toString());
		assertInstanceOf(Version3Barrier.class, iob.getBarrierDriver());
	}

	@ParameterizedTest
	@CsvSource({ "ELKA,2,ElkaBarrier", "MAGNETIC,2,MagneticBarrier", "WEJOIN,2,WeJoinBarrier",
			"SNB_AS32,2,ScheidtBachmannAS32Barrier", "VIRTUAL,3,Version3Barrier" })
	void everyBarrierDriverMovesOnBoardCommands(String barrier, int version, String driverClass) throws Exception {
		start(version, barrier, 500);
		BarrierDriver driver = iob.getBarrierDriver();
		assertEquals(driverClass, driver.getClass().getSimpleName());
		assertTrue(iob.barrierUp(false));
		// Version 3 drivers send 'N' commands and version 2 drivers send ':' commands, as the
		// tests above also expect.
		assertTrue(peer.waitFor(0, 2000, '#', version == 3 ? 'N' : ':') >= 0, peer.toString());
		if (version == 2) {
			// the driver saw the arm up signal go out and its echo come back
			assertNotEquals(-1, driver.getArmUpSignalCalling());
			assertTrue(driver.isArmUpSuccess());
		}
	}
}
