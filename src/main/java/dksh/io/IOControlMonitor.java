/*
 * Shows an I/O board's live state in a small, fixed-size window that stays on top, using radio
 * buttons as lamps and labels as readouts. The constructor builds everything from the board's
 * version and trigger mapping and shows the window at once. The board then pushes state through
 * the package-private setters, each of which changes only the components it names. Each lamp's
 * action listener flips the selection back after a click, so users cannot change the display.
 * Version 3 boards get per-side counts, loop ratios and motor details instead of the lock, single
 * count and remote-available rows.
 */
package dksh.io;

import dksh.guitool.ScreenSizeTool;
import dksh.guitool.ToolTipTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class IOControlMonitor extends JFrame {
	
	/**
	 * One lamp per filtered trigger source; the constructor labels lamp i from the board's mapping
	 * entry i, so the mapping needs at least this many entries.
	 */
	JRadioButton[] status = new JRadioButton[IOBoardTriggerSource.getFilteredEnum().length];
	// 0: Available
	// 1: RemoteDSR
	// 2: LocalDSR
	JRadioButton[] dsr = new JRadioButton[3];
	JRadioButton lock;
	/**
	 * Single vehicle count, placed on screen only for boards other than version 3.
	 */
	JLabel vc = new JLabel("", SwingConstants.LEFT);
	/**
	 * Tx, Rx, DTR and DSR lamps in that index order; all four are created even when version 2
	 * leaves the last two off screen.
	 */
	JRadioButton[] commStatus = new JRadioButton[4];
	/**
	 * Local and remote counts are created only for version 3, so vehicleCount(int, int) needs a
	 * version-3 monitor.
	 */
	JLabel[] vehicleCount = new JLabel[2];
	// 0: Pass Loop
	// 1: Auxiliary Loop
	// 2: Absent Loop
	JLabel[] loopAnalysis = new JLabel[3];
	// 0: Desc
	// 1: Mode
	// 2: Step
	// 3: Speed
	JLabel[] motorAnalysis = new JLabel[4];
	
 	/**
 	 * Counts false reports since the Tx lamp was last switched off; setTx uses it to delay
 	 * switching off, and rxStopCount does the same for Rx.
 	 */
 	int txStopCount = 0;
 	int rxStopCount = 0;
	
	/**
	 * Builds the window, sizes it, places it at the top-right of the screen and makes it visible;
	 * the board must already answer getVersion and getMapping.
	 */
	public IOControlMonitor( final IOBoard iob ) {
		super( "I/O Monitor (ver." + iob.getVersion() + ")" );
		
		// LoopMonitor Common
		final JPanel iot = new JPanel( new GridLayout( 5, 4, 0, 0 ) );
		for ( int i = 0 ; i < status.length ; i++ ) {
			status[ i ] = new JRadioButton( iob.getMapping()[i].toString() );
			status[ i ].setFont( status[ i ].getFont().deriveFont( 11F ) );
			status[ i ].setSelected( false );
			status[ i ].setFocusable( false );
			
			final int index = i;
			
			// Clicking a radio button outside a button group flips its selection, and this
			// listener flips it back, so lamps change only through the setters.
			status[ i ].addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent ae ) { status[ index ].setSelected( ! status[ index ].isSelected() ); }
			} );
			
			ToolTipTool.setImmediateToolTip( status[i] );
			ToolTipTool.setForeverToolTip( status[i] );
			status[i].setToolTipText( iob.getMapping()[i].getTag() );
			iot.add( status[i] );
		}
		
		// Communication Stat
		commStatus[0] = new JRadioButton( "Tx >" );
		commStatus[1] = new JRadioButton( "Rx <" );
		commStatus[2] = new JRadioButton( "DTR>PCT" );
		commStatus[3] = new JRadioButton( "DSR<AA" );
		
		commStatus[0].setFont( commStatus[0].getFont().deriveFont( 11f ) );
		commStatus[1].setFont( commStatus[0].getFont() );
		commStatus[2].setFont( commStatus[0].getFont() );
		commStatus[3].setFont( commStatus[0].getFont() );
		
		// On version 2 the loop stops at index 2 instead of skipping it, so those boards show only
		// Tx and Rx, while setDTR and setAA still update the unplaced buttons.
		for ( int i = 0 ; ( i < commStatus.length ) && ( ( iob.getVersion() != 2 ) || ( i != 2 ) ) ; i++ ) {
			commStatus[ i ].setSelected( false );
			commStatus[ i ].setFocusable( false );
			
			final int index = i;
			
			commStatus[ i ].addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent ae ) { commStatus[ index ].setSelected( ! commStatus[ index ].isSelected() ); }
			} );
			
			iot.add( commStatus[ i ] );
		}
		
		// DSR Stat
		dsr[0] = new JRadioButton( "Remote Available" );
		dsr[0].setSelected( false );
		dsr[0].setFocusable( false );
		
		dsr[0].addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent ae ) { dsr[0].setSelected( ! dsr[0].isSelected() ); }
		} );
		
		// Version 3 renames lamps 1 and 2, but dsrOverrided and remoteDsrOverrided drive them the
		// same way for every version.
		if ( iob.getVersion() == 3 ) dsr[1] = new JRadioButton( "Remote CD" );
		else dsr[1] = new JRadioButton( "Remote DSR" );
		
		dsr[1].setSelected( false );
		dsr[1].setFocusable( false );
		
		dsr[1].addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent ae ) { dsr[1].setSelected( ! dsr[1].isSelected() ); }
		} );
		
		if ( iob.getVersion() == 3 ) dsr[2] = new JRadioButton( "Local RTS" );
		else dsr[2] = new JRadioButton( "Local DSR" );
		
		dsr[2].setSelected( false );
		dsr[2].setFocusable( false );
		
		dsr[2].addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent ae ) { dsr[2].setSelected( ! dsr[2].isSelected() ); }
		} );
		
		// Display
		vehicleCount( 0 );
		
		lock = new JRadioButton( "Barrier Lock" );
		lock.setSelected( false );
		lock.setFocusable( false );
		
		lock.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent ae ) { lock.setSelected( ! lock.isSelected() ); }
		} );
		
		final JPanel cad;
		
		if ( iob.getVersion() == 3 ) {
			vehicleCount[0] = new JLabel( "-", SwingConstants.CENTER );
			vehicleCount[1] = new JLabel( "-", SwingConstants.CENTER );
			
			// Each tooltip keeps the last "triggered / debouncing" pair, which showLoopAnalysis
			// compares against to skip unchanged updates.
			loopAnalysis[0] = new JLabel( " PL : -%", SwingConstants.CENTER );
			loopAnalysis[0].setToolTipText( "0 / 0" );
			loopAnalysis[1] = new JLabel( "AUX : -%", SwingConstants.CENTER );
			loopAnalysis[1].setToolTipText( "0 / 0" );
			loopAnalysis[2] = new JLabel( " AS : -%", SwingConstants.CENTER );
			loopAnalysis[2].setToolTipText( "0 / 0" );
			
			motorAnalysis[0] = new JLabel( "Motor :", SwingConstants.CENTER );
			motorAnalysis[1] = new JLabel( "Mode -", SwingConstants.CENTER );
			motorAnalysis[1].setToolTipText( "Mode -" );
			motorAnalysis[2] = new JLabel( "Step -", SwingConstants.CENTER );
			motorAnalysis[3] = new JLabel( "Speed -", SwingConstants.CENTER );
			
			JPanel countPanel = new JPanel( new GridLayout( 1, 4, 0, 0 ) );
			countPanel.add( new JLabel( "Local VC :", SwingConstants.CENTER ) );
			countPanel.add( vehicleCount[0] );
			countPanel.add( new JLabel( "Remote VC :", SwingConstants.CENTER ) );
			countPanel.add( vehicleCount[1] );
			
			JPanel loopPanel = new JPanel( new GridLayout( 1, 4, 0, 0 ) );
			loopPanel.add( new JLabel( "Loop :", SwingConstants.CENTER ) );
			loopPanel.add( loopAnalysis[0] );
			// The row shows the absent loop before the auxiliary loop, unlike the array order.
			loopPanel.add( loopAnalysis[2] );
			loopPanel.add( loopAnalysis[1] );
			
			JPanel motorPanel = new JPanel( new GridLayout( 1, 4, 0, 0 ) );
			motorPanel.add( motorAnalysis[0] );
			motorPanel.add( motorAnalysis[1] );
			motorPanel.add( motorAnalysis[2] );
			motorPanel.add( motorAnalysis[3] );
			
			JPanel newPanel = new JPanel( new GridLayout( 3, 1, 0, 3 ) );
			newPanel.add( countPanel );
			newPanel.add( loopPanel );
			newPanel.add( motorPanel );
			
			JPanel newCad = new JPanel( new GridLayout( 1, 2, 0, 0 ) );
			newCad.add( dsr[1] );
			newCad.add( dsr[2] );
			
			cad = new JPanel( new BorderLayout( 0, 0 ) );
			cad.add( newPanel, BorderLayout.CENTER );
			cad.add( newCad, BorderLayout.NORTH );
		} else {
			cad = new JPanel( new GridLayout( 3, 2, 0, 0 ) );
			cad.add( lock );
			cad.add( vc );
			cad.add( dsr[0] );
			cad.add( new JLabel() );
			cad.add( dsr[1] );
			cad.add( dsr[2] );
		}
		
		// Set
		setLayout( new BorderLayout( 0, 10 ) );
		add( iot, BorderLayout.CENTER );
		add( cad, BorderLayout.SOUTH );
		setAlwaysOnTop( true );
		pack();
		// Width is capped at 320 pixels after packing; the frame then sits 5 pixels from the
		// screen's right and top edges.
		if ( getSize().width > 320 ) setSize( 320, getSize().height );
		setLocation( ScreenSizeTool.getScreenBounds().width - getSize().width - 5, 5 );
		
		// Closing does nothing by itself; windowClosing asks the board to hide the monitor, so the
		// board keeps control of visibility.
		setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
		addWindowListener( new WindowListener() {
			@Override
			public void windowActivated( WindowEvent e ) { IOControlMonitor.this.repaint(); }
			@Override
			public void windowClosed( WindowEvent e ) {}
			@Override
			public void windowClosing( WindowEvent e ) {
				iob.hideMonitor();
			}
			@Override
			public void windowDeactivated( WindowEvent e ) {}
			@Override
			public void windowDeiconified( WindowEvent e ) {}
			@Override
			public void windowIconified( WindowEvent e ) {}
			@Override
			public void windowOpened( WindowEvent e ) {}
		} );
		
		setResizable( false );
		setVisible( true );
	}
	
	/**
	 * Lights Tx at once but switches it off only after five false reports; a true report does not
	 * clear the counter, so false four times, then true, then false turns it off on that sixth
	 * call.
	 */
	void setTx( boolean enable ) {
		if ( enable ) {
			commStatus[0].setSelected( true );
		} else {
			txStopCount++;
			if ( txStopCount >= 5 ) {
				txStopCount = 0;
				commStatus[0].setSelected( false );
			}
		}
	}
	
	void setRx( boolean enable ) {
		if ( enable ) {
			commStatus[1].setSelected( true );
		} else {
			rxStopCount++;
			if ( rxStopCount >= 5 ) {
				rxStopCount = 0;
				commStatus[1].setSelected( false );
			}
		}
	}
	
	void setDTR( boolean enable ) {
		commStatus[2].setSelected( enable );
	}
	
	/**
	 * Black text marks a channel as working; the index follows the commStatus order.
	 */
	void setCommNormal( int index ) {
		if ( null == commStatus[index] ) return;
		commStatus[index].setForeground( Color.BLACK );
	}
	
	void setCommFailure( int index ) {
		if ( null == commStatus[index] ) return;
		commStatus[index].setForeground( Color.RED );
	}
	
	/**
	 * Marks every channel as failed in red.
	 */
	void setCommFailure() {
		for ( int i = 0 ; i < commStatus.length ; i++ ) {
			if ( null == commStatus[i] ) continue;
			commStatus[i].setForeground( Color.RED );
		}
	}
	
	/**
	 * Each call inverts the DSR lamp, so it blinks at the rate of the calls.
	 */
	void setAA() {
		commStatus[3].setSelected( ! commStatus[3].isSelected() );
	}
	
	void vehicleCount( int count ) {
		vc.setText( "       Count : " + count );
	}
	
	/**
	 * Each side shows its number up to 14 and "15+" from 15 on, so 9 shows "9" and 22 shows "15+".
	 */
	void vehicleCount( int countL, int countR ) {
		if ( countL >= 15 ) vehicleCount[0].setText( "15+" );
		else vehicleCount[0].setText( "" + countL );
		
		if ( countR >= 15 ) vehicleCount[1].setText( "15+" );
		else vehicleCount[1].setText( "" + countR );
	}
	
	void remoteAvailable( boolean here ) {
		dsr[0].setSelected( here );
	}
	
	void dsrOverrided( boolean dsrHigh ) { dsr[2].setSelected( dsrHigh ); }
	void remoteDsrOverrided( boolean dsrHigh ) { dsr[1].setSelected( dsrHigh ); }
	
	void barrierLock( boolean locked ) { lock.setSelected( locked ); }
	
	/**
	 * Colours lamp 7 red while the option is on, which needs at least eight lamps.
	 */
	void skipPLToUpperLevel( boolean enable ) {
		if ( enable ) status[7].setForeground( Color.RED );
		else status[7].setForeground( Color.BLACK );
	}
	
	/**
	 * Replaces the whole title, including the version text set at construction.
	 */
	void barcodeTaskChanged( String task ) {
		this.setTitle( "Barcode : " + task );
	}
	
	/**
	 * newState is read by lamp index and needs at least as many entries as there are lamps.
	 */
	void valueChanged( boolean[] newState ) {
		for ( int i = 0 ; i < status.length ; i++ ) status[i].setSelected( newState[i] );
	}
	
	/**
	 * Input index 0 is PL, 1 the absent loop and 2 the auxiliary loop. A label updates only when
	 * its pair changed, and the percentage is truncated, so 2 of 3 shows 66%. Because tooltips
	 * start at "0 / 0", a first call with 0 and 0 leaves "-%"; a later return to 0 and 0 divides
	 * to NaN, which casts to 0.
	 */
	void showLoopAnalysis( long[] debouncing, long[] triggered ) {
		if ( ! loopAnalysis[0].getToolTipText().equals( triggered[0] + " / " + debouncing[0] ) ) {
			loopAnalysis[0].setText( " PL : " + Long.toString( (long)( ( (double)triggered[0] / (double)debouncing[0] ) * 100 ) ) + "%" );
			loopAnalysis[0].setToolTipText( triggered[0] + " / " + debouncing[0] );
		}
		if ( ! loopAnalysis[2].getToolTipText().equals( triggered[1] + " / " + debouncing[1] ) ) {
			loopAnalysis[2].setText( " AS : " + Long.toString( (long)( ( (double)triggered[1] / (double)debouncing[1] ) * 100 ) ) + "%" );
			loopAnalysis[2].setToolTipText( triggered[1] + " / " + debouncing[1] );
		}
		if ( ! loopAnalysis[1].getToolTipText().equals( triggered[2] + " / " + debouncing[2] ) ) {
			loopAnalysis[1].setText( "AUX : " + Long.toString( (long)( ( (double)triggered[2] / (double)debouncing[2] ) * 100 ) ) + "%" );
			loopAnalysis[1].setToolTipText( triggered[2] + " / " + debouncing[2] );
		}
	}
	
	/**
	 * A value of -1 leaves that label as it was; modeText is shown only together with a mode,
	 * whose number goes to the tooltip.
	 */
	void showMotorDetails( String modeText, int mode, int step, int speed ) {
		if ( mode != -1 ) {
			motorAnalysis[1].setText( modeText );
			motorAnalysis[1].setToolTipText( "Mode " + mode );
		}
		if ( step != -1 ) motorAnalysis[2].setText( "Step " + step );
		if ( speed != -1 ) motorAnalysis[3].setText( "Speed " + speed );
	}
	
}
