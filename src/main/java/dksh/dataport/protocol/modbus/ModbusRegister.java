/*
 * Represents one Modbus data point: a slave ID, a function code, a 0-based protocol address and a
 * display format that sets how many registers make up one value and how they are decoded. It
 * builds read and write requests for that point and takes replies through responseArrived, which
 * keeps the current and previous register arrays and reports whether the data changed.
 * getBigDecimal decodes the stored registers by the display's byte order and divides by the scale,
 * and readString formats the result. requirePoll gates polling with two clocks: the time of the
 * last successful read, stamped by updateValue, and the time of the last send, stamped by
 * updateLastSuccessSend.
 */
package dksh.dataport.protocol.modbus;

import dksh.util.StringTool;
import dksh.util.VM;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteCoilRequest;
import net.wimpi.modbus.msg.WriteMultipleCoilsRequest;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;

public class ModbusRegister {

	private final int slaveID;
	private final ModbusFunction function;
	/**
	 * Always a 0-based protocol address in 0..0xFFFF, after the constructor's optional PLC
	 * conversion.
	 */
	private final int registerAddress;

	/**
	 * Sets how many registers one value spans (getRegisterLength) and which decoding branch
	 * getBigDecimal and readString take.
	 */
	private ModbusDisplay display = ModbusDisplay.SIGNED;
	/**
	 * Number of registers (or coils) requested per read: the display's register count times the
	 * number of values, resized by setDisplay.
	 */
	private int length;

	/**
	 * Milliseconds required between successful reads; zero or negative makes requirePoll always
	 * return false.
	 */
	private int pollInterval = 1000;
	private long lastSuccessPollTime = 0;
	/**
	 * Minimum gap in milliseconds after the last send before requirePoll reports a poll as due
	 * again.
	 */
	private int txInterval = 50;
	private long lastTx = 0;

	/**
	 * Set to every non-exception response passed to responseArrived, including response types it
	 * does not decode.
	 */
	private ModbusResponse lastRespose = null;
	/**
	 * Number of decimal places used by readString's pattern for the float, long and double
	 * displays.
	 */
	private int dp = 3;
	/**
	 * Divisor applied in getBigDecimal whenever it is not 1; for example, a raw 1234 with scale 10
	 * decodes as 123.4.
	 */
	private int scale = 1;
	private String unit = "";

	/**
	 * Latest register array from responseArrived, and the one before it; both are null until the
	 * first decoded read response.
	 */
	private InputRegister[] thisValue = null;
	private InputRegister[] lastValue = null;

	/**
	 * Constructors that take no slave ID use 255. The base0ProtocolAddress variants pass usePLC
	 * false, and every constructor ends in the six-argument one.
	 */
	public ModbusRegister(ModbusFunction function, int base0ProtocolAddress) {
		this(255, function, base0ProtocolAddress, ModbusDisplay.SIGNED, false);
	}

	public ModbusRegister(ModbusFunction function, int address, boolean usePLC) {
		this(255, function, address, ModbusDisplay.SIGNED, usePLC);
	}

	public ModbusRegister(int slaveID, ModbusFunction function, int base0ProtocolAddress) {
		this(slaveID, function, base0ProtocolAddress, ModbusDisplay.SIGNED, false);
	}

	public ModbusRegister(int slaveID, ModbusFunction function, int address, boolean usePLC) {
		this(slaveID, function, address, ModbusDisplay.SIGNED, usePLC);
	}

	public ModbusRegister(ModbusFunction function, int base0ProtocolAddress, ModbusDisplay display) {
		this(255, function, base0ProtocolAddress, display, false);
	}

	public ModbusRegister(ModbusFunction function, int address, ModbusDisplay display, boolean usePLC) {
		this(255, function, address, display, usePLC);
	}

	public ModbusRegister(int slaveID, ModbusFunction function, int base0ProtocolAddress, ModbusDisplay display) {
		this(slaveID, function, base0ProtocolAddress, display, false);
	}

	public ModbusRegister(int slaveID, ModbusFunction function, int address, ModbusDisplay display, boolean usePLC) {
		this(slaveID, function, address, display, 1, usePLC);
	}

	/**
	 * nosOfRegister is the number of values to read, so length becomes register length times
	 * count; for example, a display spanning 2 registers with a count of 3 reads 6.
	 */
	public ModbusRegister(int slaveID, ModbusFunction function, int address, ModbusDisplay display, int nosOfRegister, boolean usePLC) {

		// With usePLC the address is 1-based, so PLC address 1 becomes protocol address 0 and 0 is
		// rejected. The range check runs after this decrement, so 65536 is accepted as 65535.
		if (usePLC) {
			if (address == 0) {
				throw new IllegalArgumentException("PLC Address start from 1");
			}
			address--;
		}

		if (address < 0 || address > 0xFFFF) {
			throw new IllegalArgumentException("Invalid register address");
		}

		this.slaveID = slaveID;
		this.function = function;
		this.registerAddress = address;

		this.display = display;
		this.length = display.getRegisterLength() * nosOfRegister;
	}

	public ModbusFunction getFunction() {
		return function;
	}

	public int getSlaveID() {
		return slaveID;
	}

	public int getRegisterAddress() {
		return registerAddress;
	}

	/**
	 * Divides length by the old display's register length to recover the value count, then
	 * multiplies by the new one. For example, length 4 under a 2-register display becomes 2 under
	 * a 1-register display. The display must be reassigned only after this line.
	 */
	public void setDisplay(ModbusDisplay display) {
		this.length = this.length / this.display.getRegisterLength() * display.getRegisterLength();
		this.display = display;
	}

	public ModbusDisplay getDisplay() {
		return display;
	}

	public void setDecimalPlace(int dp) {
		this.dp = dp;
	}

	public int getDecimalPlace() {
		return this.dp;
	}
	
	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getScale() {
		return scale;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getUnit() {
		return this.unit;
	}

	/**
	 * Backdates the last success by one interval, so the next requirePoll finds the poll due at
	 * once, provided the send gap has also passed.
	 */
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
		this.lastSuccessPollTime = VM.upMillis() - pollInterval;
	}

	/**
	 * Both gaps must have passed. For example, with pollInterval 1000, last success at 5000,
	 * lastTx at 5950, txInterval 50 and the clock at 6000, both sums equal 6000 and the result is
	 * true.
	 */
	boolean requirePoll() {
		if (pollInterval <= 0)
			return false; /*
							 * disabled polling
							 */
		return lastSuccessPollTime + pollInterval <= VM.upMillis() && lastTx + txInterval <= VM.upMillis();
	}

	/**
	 * Stamps only the send time; the poll time advances only when a decoded read response reaches
	 * updateValue.
	 */
	void updateLastSuccessSend() {
		this.lastTx = VM.upMillis();
	}

	private void updateSuccessPoll() {
		this.lastSuccessPollTime = VM.upMillis();
	}

	/**
	 * The current array must move into lastValue before it is replaced, or responseArrived's
	 * change check would compare the new data with itself.
	 */
	private void updateValue(InputRegister[] newValue) {
		updateSuccessPoll();
		this.lastValue = this.thisValue;
		this.thisValue = newValue;
	}

	/**
	 * Uses the stored address, length and slave ID. For coils and discrete inputs, length is a bit
	 * count; for any function other than the four reads, the result is null.
	 */
	public ModbusRequest getReadRequest() {
		switch (function) {
		case READ_COILS:
			ReadCoilsRequest reqc = new ReadCoilsRequest(registerAddress, length);
			reqc.setUnitID(slaveID);
			return reqc;
			
		case READ_INPUT_DISCRETES:
			ReadInputDiscretesRequest reqid = new ReadInputDiscretesRequest(registerAddress, length);
			reqid.setUnitID(slaveID);
			return reqid;
			
		case READ_INPUT_REGISTERS:
			ReadInputRegistersRequest reqir = new ReadInputRegistersRequest(registerAddress, length);
			reqir.setUnitID(slaveID);
			return reqir;
			
		case READ_MULTIPLE_REGISTERS:
			ReadMultipleRegistersRequest reqmr = new ReadMultipleRegistersRequest(registerAddress, length);
			reqmr.setUnitID(slaveID);
			return reqmr;
			
		default:
			return null;
		}
	}

	/**
	 * Maps each read function to its write counterpart: READ_COILS to a single coil,
	 * READ_INPUT_REGISTERS to a single register, READ_MULTIPLE_REGISTERS to multiple registers.
	 * registers[0] is read, so an empty array throws ArrayIndexOutOfBoundsException. Any other
	 * function yields null.
	 */
	public ModbusMessage getWriteRequest(ModbusFunction useFunction, Register... registers) {
		switch (useFunction) {
		case WRITE_COIL:
		case READ_COILS:
			// A coil is switched on when the first register's value is 1 or more.
			WriteCoilRequest reqc = new WriteCoilRequest(registerAddress, registers[0].getValue() >= 1);
			reqc.setUnitID(slaveID);
			return reqc;
			
		case WRITE_SINGLE_REGISTER:
		case READ_INPUT_REGISTERS:
			WriteSingleRegisterRequest reqr = new WriteSingleRegisterRequest(registerAddress, registers[0]);
			reqr.setUnitID(slaveID);
			return reqr;
			
		case WRITE_MULTIPLE_REGISTERS:
		case READ_MULTIPLE_REGISTERS:
			WriteMultipleRegistersRequest reqmr = new WriteMultipleRegistersRequest(registerAddress, registers);
			reqmr.setUnitID(slaveID);
			return reqmr;
			
		case WRITE_MULTIPLE_COILS:
			WriteMultipleCoilsRequest reqmc = new WriteMultipleCoilsRequest(registerAddress, registers[0].getValue());
			reqmc.setUnitID(slaveID);
			return reqmc;
			
		default:
			return null;
		}
	}

	/**
	 * Same mapping as the overload above, but it uses the function this register was built with.
	 */
	public ModbusMessage getWriteRequest(Register... registers) {
		switch (function) {
		case WRITE_COIL:
		case READ_COILS:
			WriteCoilRequest reqc = new WriteCoilRequest(registerAddress, registers[0].getValue() >= 1);
			reqc.setUnitID(slaveID);
			return reqc;
			
		case WRITE_SINGLE_REGISTER:
		case READ_INPUT_REGISTERS:
			WriteSingleRegisterRequest reqr = new WriteSingleRegisterRequest(registerAddress, registers[0]);
			reqr.setUnitID(slaveID);
			return reqr;
			
		case WRITE_MULTIPLE_REGISTERS:
		case READ_MULTIPLE_REGISTERS:
			WriteMultipleRegistersRequest reqmr = new WriteMultipleRegistersRequest(registerAddress, registers);
			reqmr.setUnitID(slaveID);
			return reqmr;
			
		case WRITE_MULTIPLE_COILS:
			WriteMultipleCoilsRequest reqmc = new WriteMultipleCoilsRequest(registerAddress, registers[0].getValue());
			reqmc.setUnitID(slaveID);
			return reqmc;
			
		default:
			return null;
		}
	}

	public String readString() {
		return readString(false);
	}
	
	/**
	 * Returns "-" plus the optional unit when there is no data, and "- " plus the unit when
	 * decoding throws.
	 */
	public String readString(boolean withUnit) {
		if (null == thisValue || thisValue.length == 0) {
			return "-"+(withUnit ? getUnit() : "");
		}
		String thisValueStr;
		try {
			switch (display) {
			case BINARY:
				// The decoded value is truncated to int before being passed to StringTool with
				// width 16; HEX below does the same with width 4 and adds a "0x" prefix.
				thisValueStr = StringTool.getBinaryString(getBigDecimal(thisValue).intValue(), 16) + (withUnit ? getUnit() : "");
				break;
			case HEX:
				thisValueStr = "0x" + StringTool.getHexString(getBigDecimal(thisValue).intValue(), 4) + (withUnit ? getUnit() : "");
				break;
			case SIGNED:
			case UNSIGNED:
				// With scale 1 the value prints as an integer. Otherwise the scaled value prints
				// through float's toString, so 1234 with scale 10 prints "123.4" and dp is
				// ignored.
				if (scale == 1) {
					thisValueStr = getBigDecimal(thisValue).intValue() + (withUnit ? getUnit() : "");
					break;
				} else {
					thisValueStr = getBigDecimal(thisValue).floatValue() + (withUnit ? getUnit() : "");
					break;
				}
			case FLOAT_ABCD:
			case FLOAT_BADC:
			case FLOAT_CDAB:
			case FLOAT_DCBA:
				// The DecimalFormat pattern is "0" when dp is 0. Otherwise StringTool.adjustLength
				// sizes the seed string to 2+dp characters at the tail, using the fill "0".
				String floatFormatPara = dp == 0 ? "0" : StringTool.adjustLength((dp > 0) ? "0." : "0", 2+dp, "tail", "0");
				DecimalFormat floatFormat = new DecimalFormat(floatFormatPara);
				thisValueStr = floatFormat.format(getBigDecimal(thisValue).floatValue()) + (withUnit ? getUnit() : "");
				break;
			case LONG_ABCD:
			case LONG_BADC:
			case LONG_CDAB:
			case LONG_DCBA:
				String longFormatPara = StringTool.adjustLength((dp > 0) ? "0." : "0", 2+dp, "tail", "0");
				DecimalFormat longFormat = new DecimalFormat(longFormatPara);
				// With scale 1 the long value prints exactly, without the pattern; only scaled
				// values go through the float and the DecimalFormat.
				if (scale == 1) {
					thisValueStr = getBigDecimal(thisValue).longValue() + (withUnit ? getUnit() : "");
					break;
				} else {
					thisValueStr = longFormat.format(getBigDecimal(thisValue).floatValue()) + (withUnit ? getUnit() : "");
					break;
				} 
			case DOUBLE_ABCDEFGH:
			case DOUBLE_BADCFEHG:
			case DOUBLE_GHEFCDAB:
			case DOUBLE_HGFEDCBA:
				// Doubles always use the dp pattern, whatever the scale.
				String doubleFormatPara = StringTool.adjustLength((dp > 0) ? "0." : "0", 2+dp, "tail", "0");
				DecimalFormat doubleFormat = new DecimalFormat(doubleFormatPara);
				thisValueStr = doubleFormat.format(getBigDecimal(thisValue).doubleValue()) + (withUnit ? getUnit() : "");
				break;
			// For any display not listed above, each register is split into value/256 and
			// value%256; for example, 0x1234 gives 18 and 52, each hex-formatted and followed by a
			// space.
			default:
				thisValueStr = "";
				for (int i = 0; i < thisValue.length; i++) {
					thisValueStr += StringTool.getHexString(thisValue[i].getValue() / 256) + " ";
					thisValueStr += StringTool.getHexString(thisValue[i].getValue() % 256) + " ";
				}
				// Drops the single trailing space once there is more than a short string.
				if (thisValueStr.length() > 2)
					thisValueStr = thisValueStr.substring(0, thisValueStr.length() - 1);
				thisValueStr += (withUnit ? getUnit() : "");
				break;
			}
		} catch (Exception e) {
			return "- " +  (withUnit ? getUnit() : "");
		}

		return thisValueStr;
	}

	/**
	 * Returns zero both when nothing has been read and when decoding fails, so a real zero cannot
	 * be told apart from missing data.
	 */
	public BigDecimal getValue() {
		if(null == thisValue) {
			return BigDecimal.ZERO;
		}
		
		try {
			return getBigDecimal(thisValue);
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Returns the stored array itself, the same reference responseArrived later moves into
	 * lastValue.
	 */
	public InputRegister[] getData() {
		return thisValue;
	}
	
	/**
	 * Each scaled branch uses BigDecimal.divide with no rounding context, so a quotient with no
	 * finite decimal form, such as 1 with scale 3, throws ArithmeticException. readString and
	 * getValue catch it.
	 */
	BigDecimal getBigDecimal(InputRegister[] res) throws Exception {
		int[] intValues;
		switch (display) {
		case HEX:
		case BINARY:
			intValues = retrieveValue(res, false);
			return new BigDecimal(intValues[0]);
			
		// SIGNED sign-extends through toShort, so 0xFFFF decodes as -1; UNSIGNED reads the same
		// register as 65535.
		case SIGNED:
			intValues = retrieveValue(res, true);
			if(scale == 1) {
				return new BigDecimal(intValues[0]);
			} else {
				return new BigDecimal(intValues[0]).divide(new BigDecimal(scale));
			}
			
		case UNSIGNED:
			intValues = retrieveValue(res, false);
			if(scale == 1) {
				return new BigDecimal(intValues[0]);
			} else {
				return new BigDecimal(intValues[0]).divide(new BigDecimal(scale));				
			}
			
		// The first register's high byte becomes byte A, and ByteBuffer reads big-endian. For
		// example, registers 0x4148 and 0x0000 give 41 48 00 00, which is 12.5f. The BigDecimal
		// takes the float's exact binary value.
		case FLOAT_ABCD:
			intValues = retrieveValue(res, false);
			byte[] f_abcdValues = new byte[4];

			f_abcdValues[0] = (byte) ((intValues[0] & 0xFF00) / 256);
			f_abcdValues[1] = (byte) ((intValues[0] & 0xFF));
            f_abcdValues[2] = (byte) ((intValues[1] & 0xFF00) / 256);
            f_abcdValues[3] = (byte) ((intValues[1] & 0xFF));
			
			if(scale == 1) {
				return new BigDecimal(ByteBuffer.wrap(f_abcdValues).getFloat());				
			} else {
				return new BigDecimal(ByteBuffer.wrap(f_abcdValues).getFloat()).divide(new BigDecimal(scale));
			}
			
		// Bytes are swapped within each register, so the 12.5f example arrives as 0x4841, 0x0000.
		case FLOAT_BADC:
			intValues = retrieveValue(res, false);
			byte[] f_badcValues = new byte[4];

			f_badcValues[1] = (byte) ((intValues[0] & 0xFF00) / 256);
			f_badcValues[0] = (byte) ((intValues[0] & 0xFF));
            f_badcValues[3] = (byte) ((intValues[1] & 0xFF00) / 256);
            f_badcValues[2] = (byte) ((intValues[1] & 0xFF));
			
			if(scale == 1) {
			    return new BigDecimal(ByteBuffer.wrap(f_badcValues).getFloat());				
			} else {
				return new BigDecimal(ByteBuffer.wrap(f_badcValues).getFloat()).divide(new BigDecimal(scale));				
			}
			
		// Whole registers are swapped, so the 12.5f example arrives as 0x0000, 0x4148.
		case FLOAT_CDAB:
			intValues = retrieveValue(res, false);
			byte[] f_cdabValues = new byte[4];

			f_cdabValues[2] = (byte) ((intValues[0] & 0xFF00) / 256);
			f_cdabValues[3] = (byte) ((intValues[0] & 0xFF));
            f_cdabValues[0] = (byte) ((intValues[1] & 0xFF00) / 256);
            f_cdabValues[1] = (byte) ((intValues[1] & 0xFF));
			
			if(scale == 1) {
				return new BigDecimal(ByteBuffer.wrap(f_cdabValues).getFloat());				
			} else {
				return new BigDecimal(ByteBuffer.wrap(f_cdabValues).getFloat()).divide(new BigDecimal(scale));				
			}
			
		// All four bytes are reversed, so the 12.5f example arrives as 0x0000, 0x4841.
		case FLOAT_DCBA:
			intValues = retrieveValue(res, false);
			byte[] f_dcbaValues = new byte[4];

			f_dcbaValues[3] = (byte) ((intValues[0] & 0xFF00) / 256);
			f_dcbaValues[2] = (byte) ((intValues[0] & 0xFF));
            f_dcbaValues[1] = (byte) ((intValues[1] & 0xFF00) / 256);
            f_dcbaValues[0] = (byte) ((intValues[1] & 0xFF));
			
			if(scale == 1) {
				return new BigDecimal(ByteBuffer.wrap(f_dcbaValues).getFloat());				
			} else {
				return new BigDecimal(ByteBuffer.wrap(f_dcbaValues).getFloat()).divide(new BigDecimal(scale));				
			}
			
		// Uses the same byte layouts as the float cases but reads a signed 32-bit int; for
		// example, ABCD registers 0xFFFF and 0xFFFE decode as -2.
		case LONG_ABCD:
			intValues = retrieveValue(res, false);
			byte[] l_abcdValues = new byte[4];

			l_abcdValues[0] = (byte) ((intValues[0] & 0xFF00) / 256);
			l_abcdValues[1] = (byte) ((intValues[0] & 0xFF));
            l_abcdValues[2] = (byte) ((intValues[1] & 0xFF00) / 256);
            l_abcdValues[3] = (byte) ((intValues[1] & 0xFF));
			
			if(scale == 1) {
				return new BigDecimal(ByteBuffer.wrap(l_abcdValues).getInt());				
			} else {
				return new BigDecimal(ByteBuffer.wrap(l_abcdValues).getInt()).divide(new BigDecimal(scale));				
			}
			
		case LONG_BADC:
			intValues = retrieveValue(res, false);
			byte[] l_badcValues = new byte[4];

			l_badcValues[1] = (byte) ((intValues[0] & 0xFF00) / 256);
			l_badcValues[0] = (byte) ((intValues[0] & 0xFF));
            l_badcValues[3] = (byte) ((intValues[1] & 0xFF00) / 256);
            l_badcValues[2] = (byte) ((intValues[1] & 0xFF));
			
			if(scale == 1) {
			    return new BigDecimal(ByteBuffer.wrap(l_badcValues).getInt());				
			} else {
				return new BigDecimal(ByteBuffer.wrap(l_badcValues).getInt()).divide(new BigDecimal(scale));				
			}
			
		case LONG_CDAB:
			intValues = retrieveValue(res, false);
			byte[] l_cdabValues = new byte[4];

			l_cdabValues[2] = (byte) ((intValues[0] & 0xFF00) / 256);
			l_cdabValues[3] = (byte) ((intValues[0] & 0xFF));
            l_cdabValues[0] = (byte) ((intValues[1] & 0xFF00) / 256);
            l_cdabValues[1] = (byte) ((intValues[1] & 0xFF));
			
			if(scale == 1) {
				return new BigDecimal(ByteBuffer.wrap(l_cdabValues).getInt());				
			} else {
				return new BigDecimal(ByteBuffer.wrap(l_cdabValues).getInt()).divide(new BigDecimal(scale));				
			}
			
		case LONG_DCBA:
			intValues = retrieveValue(res, false);
			byte[] l_dcbaValues = new byte[4];

			l_dcbaValues[3] = (byte) ((intValues[0] & 0xFF00) / 256);
			l_dcbaValues[2] = (byte) ((intValues[0] & 0xFF));
            l_dcbaValues[1] = (byte) ((intValues[1] & 0xFF00) / 256);
            l_dcbaValues[0] = (byte) ((intValues[1] & 0xFF));
			
			if(scale == 1) {
				return new BigDecimal(ByteBuffer.wrap(l_dcbaValues).getInt());				
			} else {
				return new BigDecimal(ByteBuffer.wrap(l_dcbaValues).getInt()).divide(new BigDecimal(scale));				
			}

		// Reads four registers big-endian as a 64-bit double, so the display must span at least
		// four registers or indexing throws.
		case DOUBLE_ABCDEFGH:
			intValues = retrieveValue(res, false);
			byte[] d_abcdefghValues = new byte[8];

			d_abcdefghValues[0] = (byte) ((intValues[0] & 0xFF00) / 256);
			d_abcdefghValues[1] = (byte) ((intValues[0] & 0xFF));
            d_abcdefghValues[2] = (byte) ((intValues[1] & 0xFF00) / 256);
            d_abcdefghValues[3] = (byte) ((intValues[1] & 0xFF));
            d_abcdefghValues[4] = (byte) ((intValues[2] & 0xFF00) / 256);
            d_abcdefghValues[5] = (byte) ((intValues[2] & 0xFF));
            d_abcdefghValues[6] = (byte) ((intValues[3] & 0xFF00) / 256);
            d_abcdefghValues[7] = (byte) ((intValues[3] & 0xFF));
			
			if(scale == 1) {
				return new BigDecimal(ByteBuffer.wrap(d_abcdefghValues).getDouble());				
			} else {
				return new BigDecimal(ByteBuffer.wrap(d_abcdefghValues).getDouble()).divide(new BigDecimal(scale));				
			}
			
		// Bytes are swapped within each of the four registers, while the register order is kept.
		case DOUBLE_BADCFEHG:
			intValues = retrieveValue(res, false);
			byte[] d_badcfehgValues = new byte[8];

			d_badcfehgValues[1] = (byte) ((intValues[0] & 0xFF00) / 256);
			d_badcfehgValues[0] = (byte) ((intValues[0] & 0xFF));
            d_badcfehgValues[3] = (byte) ((intValues[1] & 0xFF00) / 256);
            d_badcfehgValues[2] = (byte) ((intValues[1] & 0xFF));
            d_badcfehgValues[5] = (byte) ((intValues[2] & 0xFF00) / 256);
            d_badcfehgValues[4] = (byte) ((intValues[2] & 0xFF));
            d_badcfehgValues[7] = (byte) ((intValues[3] & 0xFF00) / 256);
            d_badcfehgValues[6] = (byte) ((intValues[3] & 0xFF));
			
			if(scale == 1) {
			    return new BigDecimal(ByteBuffer.wrap(d_badcfehgValues).getDouble());				
			} else {
				return new BigDecimal(ByteBuffer.wrap(d_badcfehgValues).getDouble()).divide(new BigDecimal(scale));				
			}
			
		// The four registers are taken in reverse order, with each register's bytes kept in order.
		case DOUBLE_GHEFCDAB:
			intValues = retrieveValue(res, false);
			byte[] d_ghefcdabValues = new byte[8];

			d_ghefcdabValues[6] = (byte) ((intValues[0] & 0xFF00) / 256);
			d_ghefcdabValues[7] = (byte) ((intValues[0] & 0xFF));
            d_ghefcdabValues[4] = (byte) ((intValues[1] & 0xFF00) / 256);
            d_ghefcdabValues[5] = (byte) ((intValues[1] & 0xFF));
            d_ghefcdabValues[2] = (byte) ((intValues[2] & 0xFF00) / 256);
            d_ghefcdabValues[3] = (byte) ((intValues[2] & 0xFF));
            d_ghefcdabValues[0] = (byte) ((intValues[3] & 0xFF00) / 256);
            d_ghefcdabValues[1] = (byte) ((intValues[3] & 0xFF));
			
			if(scale == 1) {
				return new BigDecimal(ByteBuffer.wrap(d_ghefcdabValues).getDouble());				
			} else {
				return new BigDecimal(ByteBuffer.wrap(d_ghefcdabValues).getDouble()).divide(new BigDecimal(scale));				
			}
			
		// All eight bytes are fully reversed relative to DOUBLE_ABCDEFGH.
		case DOUBLE_HGFEDCBA:
			intValues = retrieveValue(res, false);
			byte[] d_hgfedcbaValues = new byte[8];

			d_hgfedcbaValues[7] = (byte) ((intValues[0] & 0xFF00) / 256);
			d_hgfedcbaValues[6] = (byte) ((intValues[0] & 0xFF));
            d_hgfedcbaValues[5] = (byte) ((intValues[1] & 0xFF00) / 256);
            d_hgfedcbaValues[4] = (byte) ((intValues[1] & 0xFF));
            d_hgfedcbaValues[3] = (byte) ((intValues[2] & 0xFF00) / 256);
            d_hgfedcbaValues[2] = (byte) ((intValues[2] & 0xFF));
            d_hgfedcbaValues[1] = (byte) ((intValues[3] & 0xFF00) / 256);
            d_hgfedcbaValues[0] = (byte) ((intValues[3] & 0xFF));
			
			if(scale == 1) {
				return new BigDecimal(ByteBuffer.wrap(d_hgfedcbaValues).getDouble());				
			} else {
				return new BigDecimal(ByteBuffer.wrap(d_hgfedcbaValues).getDouble()).divide(new BigDecimal(scale));				
			}

		// Reached by any display without a decoder here; both callers turn this exception into
		// their fallback value.
		default:
			throw new Exception("Parse error - display type not accepted");
		}
	}

	/**
	 * Copies only the first getRegisterLength() entries, so extra registers from a multi-value
	 * read are ignored, and a shorter array throws. Any non-read function returns null, which
	 * makes the caller's indexing throw.
	 */
	int[] retrieveValue(InputRegister[] regs, boolean signed) {
		int[] newValue = new int[display.getRegisterLength()];
		switch (function) {
		case READ_COILS:
		case READ_INPUT_DISCRETES:
		case READ_INPUT_REGISTERS:
		case READ_MULTIPLE_REGISTERS:
			for (int i = 0; i < newValue.length; i++) {
				if (signed)
					newValue[i] = regs[i].toShort();
				else
					newValue[i] = regs[i].toUnsignedShort();
			}
			return newValue;
		default:
			return null;
		}
	}

	/**
	 * An exception response throws before anything is stored, so the data and the poll time stay
	 * unchanged. The return value is true when the decoded data is new or differs from the
	 * previous read.
	 */
	boolean responseArrived(ModbusResponse res) throws Exception {
		if (res instanceof ExceptionResponse) {
			throw new Exception("Exception Code : " + ((ExceptionResponse) res).getExceptionCode());
		}
		lastRespose = res;

		if (res instanceof ReadMultipleRegistersResponse) {
			updateValue(((ReadMultipleRegistersResponse) res).getRegisters());
		} else if (res instanceof ReadInputRegistersResponse) {
			updateValue(((ReadInputRegistersResponse) res).getRegisters());
		} else if (res instanceof ReadCoilsResponse) {
			// For coils, each pseudo-register holds eight coil bits, so a one-register display
			// decodes the first packed byte as a number from 0 to 255.
			ReadCoilsResponse coil = (ReadCoilsResponse) res;
			// Each packed status byte becomes one pseudo-register. The byte is masked to 0..255
			// before the cast, so 0x80 is stored as 128.
			InputRegister[] regs = new InputRegister[coil.getCoils().getBytes().length];
			for (int i = 0; i < regs.length; i++) {
				final short result = (short) (coil.getCoils().getBytes()[i] & 0xFF);
				regs[i] = new InputRegister() {
					public int getValue() {
						return result;
					}

					public int toUnsignedShort() {
						return result;
					}

					public short toShort() {
						return result;
					}

					public byte[] toBytes() {
						return new byte[] { (byte) result };
					}
				};
			}
			updateValue(regs);
		} else if (res instanceof ReadInputDiscretesResponse) {
			// Discrete inputs are packed into pseudo-registers the same way as coils, one status
			// byte per entry.
			ReadInputDiscretesResponse dis = (ReadInputDiscretesResponse) res;
			InputRegister[] regs = new InputRegister[dis.getDiscretes().getBytes().length];
			for (int i = 0; i < regs.length; i++) {
				final short result = (short) (dis.getDiscretes().getBytes()[i] & 0xFF);
				regs[i] = new InputRegister() {
					public int getValue() {
						return result;
					}

					public int toUnsignedShort() {
						return result;
					}

					public short toShort() {
						return result;
					}

					public byte[] toBytes() {
						return new byte[] { (byte) result };
					}
				};
			}
			updateValue(regs);
		}

		// The first decoded response counts as a change, because there is no earlier array to
		// compare with.
		if (null == lastValue)
			return true;

		// A change in length counts as a change; otherwise each entry's getValue is compared in
		// turn.
		if (thisValue.length != lastValue.length)
			return true;
		for (int i = 0; i < thisValue.length; i++) {
			if (thisValue[i].getValue() != lastValue[i].getValue())
				return true;
		}
		return false;
	}

	/**
	 * Sends without waiting, using the register's own function.
	 */
	public void write(ModbusConnectionMaster master, BigDecimal value) throws Exception {
		write(master, value, this.function, false);
	}

	public boolean write(ModbusConnectionMaster master, BigDecimal value, boolean waitResponse) throws Exception {
		return write(master, value, this.function, waitResponse);
	}

	/**
	 * A request is sent only for the BINARY, SIGNED and UNSIGNED displays, with the value
	 * truncated to int in a single SimpleRegister. For other displays nothing is sent: the call
	 * returns true when not waiting, and throws "Read error" when waiting because res stays null.
	 */
	public boolean write(ModbusConnectionMaster master, BigDecimal value, ModbusFunction useFunction, boolean waitResponse) throws Exception {
		ModbusResponse res = null;
		switch (display) {
		case BINARY:
		case SIGNED:
		case UNSIGNED:
			if (waitResponse) {
				res = master.getResponse(getWriteRequest(useFunction, new SimpleRegister(value.intValue())));
			} else {
				master.sendRequest(getWriteRequest(useFunction, new SimpleRegister(value.intValue())));
				break;
			}
		default:
		}
		if (!waitResponse)
			return true;
		if (null == res)
			throw new Exception("Read error");
		if (res instanceof ExceptionResponse) {
			throw new Exception("Exception Code : " + ((ExceptionResponse) res).getExceptionCode());
		}
		return true;
	}

	/**
	 * Sends an already built message, but under the same display gate and the same waiting rules
	 * as the value overload above.
	 */
	public boolean write(ModbusConnectionMaster master, ModbusMessage msg, boolean waitResponse) throws Exception {
		ModbusResponse res = null;
		switch (display) {
		case BINARY:
		case SIGNED:
		case UNSIGNED:
			if (waitResponse) {
				res = master.getResponse(msg);
			} else {
				master.sendRequest(msg);
				break;
			}
		default:
		}
		if (!waitResponse)
			return true;
		if (null == res)
			throw new Exception("Read error");
		if (res instanceof ExceptionResponse) {
			throw new Exception("Exception Code : " + ((ExceptionResponse) res).getExceptionCode());
		}
		return true;
	}

	/**
	 * Sends the read request only for the BINARY, SIGNED and UNSIGNED displays and returns null
	 * for others. It does not call responseArrived, so the stored values and the poll time are
	 * left unchanged.
	 */
	public ModbusResponse getResponse(ModbusConnectionMaster master) throws Exception {
		ModbusResponse res = null;
		switch (display) {
		case BINARY:
		case SIGNED:
		case UNSIGNED:
			res = master.getResponse(getReadRequest());
			break;
		default:
		}
		if (res instanceof ExceptionResponse) {
			throw new Exception("Exception Code : " + ((ExceptionResponse) res).getExceptionCode());
		}
		return res;
	}
}
