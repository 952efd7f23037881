/*
 * Decodes a status reply's data bytes into four enum readings and, for the 24-byte form, five
 * counters parsed from 4-character hexadecimal fields. In the 4-byte form hvCount is false and
 * every counter is -1. toString writes one character per reading, or '?' where the enum is null,
 * then adds the counters when they are present.
 */
package dksh.dataport.protocol.sanica;

public class SNP42xStatus {

	public final SNP42xLoopStatus loop;
	public final SNP42xMatStatus	mat;
	public final SNP42xPlateStatus	plate;
	public final SNP42xMicroSwStatus	microsw;
	
	/**
	 * True only for the 24-byte form; the counters hold real values only when it is set.
	 */
	public final boolean hvCount;
	public final int loopCount,
						offBaseCount,
						onLevelCount,
						offLevelCount,
						onBaseCount;
	
	public SNP42xStatus(byte[] data) throws Exception {
		switch (data.length) {
		case 4:
			loop = SNP42xLoopStatus.getEnum(data[0]);
			mat = SNP42xMatStatus.getEnum(data[1]);
			plate = SNP42xPlateStatus.getEnum(data[2]);
			microsw = SNP42xMicroSwStatus.getEnum(data[3]);
			hvCount = false;
			loopCount = -1;
			offBaseCount = -1;
			onLevelCount = -1;
			offLevelCount = -1;
			onBaseCount = -1;
			break;
		case 24:
			loop = SNP42xLoopStatus.getEnum(data[0]);
			mat = SNP42xMatStatus.getEnum(data[1]);
			plate = SNP42xPlateStatus.getEnum(data[2]);
			microsw = SNP42xMicroSwStatus.getEnum(data[3]);
			hvCount = true;
			// Each counter is 4 hex characters at offsets 4, 8, 12, 16 and 20; for example "01F4"
			// parses to 500, and non-hex text throws NumberFormatException.
			loopCount = Integer.parseInt(new String(data, 4, 4), 16);
			offBaseCount = Integer.parseInt(new String(data, 8, 4), 16);
			onLevelCount = Integer.parseInt(new String(data, 12, 4), 16);
			offLevelCount = Integer.parseInt(new String(data, 16, 4), 16);
			onBaseCount = Integer.parseInt(new String(data, 20, 4), 16);
			break;
		default:
			// Any other length, including 0, fails construction; the protocol class catches this
			// and returns null.
			throw new Exception("length not match");
		}
	}
	
	public boolean isCountAvailable() { return hvCount; }
	
	@Override
	public String toString() {
		String statusStr = "";
		if (null == loop)
			statusStr += "?";
		else
			statusStr += new String(new byte[] {(byte)loop.data});
		
		if (null == mat)
			statusStr += "?";
		else
			statusStr += new String(new byte[] {(byte)mat.data});
		
		if (null == plate)
			statusStr += "?";
		else
			statusStr += new String(new byte[] {(byte)plate.data});
		
		if (null == microsw)
			statusStr += "?";
		else
			statusStr += new String(new byte[] {(byte)microsw.data});
		
		if (hvCount) {
			// Counts print as on/off pairs, so the base pair reverses the data order (offBase at
			// offset 8, onBase at 20).
			statusStr += ", L:"+loopCount+
				", B:"+onBaseCount+"/"+offBaseCount+
				", Lv:"+onLevelCount+"/"+offLevelCount;
		}
		return statusStr;
	}
}
