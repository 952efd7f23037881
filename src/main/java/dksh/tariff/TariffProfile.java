/*
 * Builds a tariff profile from a file. A name ending in .xml is read as plain XML, and any other
 * name is read with readEncoded and a one-byte key. The <TariffProfile> body is split into
 * <Program> elements, each parsed into a TariffProgram. Profiles order by their effective time,
 * and getProgramForCurrentNode picks the first program whose day types match the node's current
 * time pointer. A second constructor wraps the programs of a TariffExclusiveTimeSlot with
 * effective time 0.
 */
package dksh.tariff;

import dksh.debug.DebugItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TariffProfile implements Comparable<TariffProfile>{
	
	/**
	 * Kept in file order. The order matters because getProgramForCurrentNode returns the first
	 * match.
	 */
	final ArrayList<TariffProgram> programs = new ArrayList<TariffProgram>();
	final TariffDateTime effective;
	final String fileName;
	/**
	 * Taken from the file when the profile is built, and -1 for the exclusive-slot profile.
	 */
	final long lastModify;
	
	TariffProfile(File xmlFile,TariffDateTime effective,byte decodeKey) throws Exception {
		this.effective = effective;
		this.fileName = xmlFile.getName();
		this.lastModify = xmlFile.lastModified();
		String profileData = "";
		try {
			// The extension test ignores case, so "Base.XML" is read as plain XML.
			if (xmlFile.getName().toLowerCase().endsWith(".xml")) {
				profileData = dksh.util.Xml.read(xmlFile);
			} else {
				profileData = dksh.util.Xml.readEncoded(xmlFile,decodeKey);
			}
			// * check profile data format first
			if (null == profileData || "".equals(profileData)) throw new Exception("Profile no data.");
			// Narrows the data to the body of <TariffProfile>. A null result means the tag is
			// missing.
			profileData = dksh.util.Xml.get(profileData,"TariffProfile");
			if (null == profileData) throw new Exception("<TariffProfile> tag not found.");
			if (DebugItem.TARIFF.accept(9)) TariffCalculator.debug.log(9,"  Profile Data : " + profileData);
			// An empty body is not an error and leaves the profile with no programs.
			if ("".equals(profileData)) return;
			// Each <Program> body is parsed in order. A parse failure thrown by TariffProgram is
			// handled by the catch blocks below.
			ArrayList<String> programxmls = dksh.util.Xml.get(profileData,"Program",-1);
			for(String programxml : programxmls) {
				this.programs.add(new TariffProgram(programxml));
			}
			// A level-8 dump of every program: regular time slots first, then each adjustment's
			// slots, with rate, periods, cut mode, conditions and step checks.
			if (DebugItem.TARIFF.accept(8)) {
				int i=1;
				for(TariffProgram program : this.programs) {
					TariffCalculator.debug.log(8,"  " + i + ") " + program);
					TariffCalculator.debug.log(8,"    * Regular ( TariffType : " + program.regular.tariffType +" )");
					for(TariffTimeSlot slot : program.regular.timeslots) {
						TariffCalculator.debug.log(8,"     ~ " + slot.rate.title + " ( $" + slot.rate.stepAmount + " / " + slot.rate.stepSecond + "s , StepInc = " + slot.rate.stepIncrement + " , StepDis = " + slot.rate.disableStep + " )");
						String periodStr = "";
						for(TariffPeriod period : slot.periods) {
							if (periodStr.length() > 0) periodStr += " , ";
							periodStr += period.toString();
						}
						TariffCalculator.debug.log(8,"        " + periodStr + " ( CutMode : " + slot.cutMode.getTag() + " )");
						if (slot.rate.conditions.size()>0) TariffCalculator.debug.log(8,"      + Constraint :");
						for(TariffCondition condition : slot.rate.conditions) {
							TariffCalculator.debug.log(8,"         " + condition);
						}
						for (TariffStepCheck check : slot.rate.checks) {
							TariffCalculator.debug.log(8,"      - Step Check ( " + check.mode.getTag() + " )");
							for(TariffCondition condition : check.conditions) {
								TariffCalculator.debug.log(8,"         " + condition);
							}
							for (TariffExecution execution : check.executions) {
								TariffCalculator.debug.log(8,"       > " + execution);
							}
						}
					}
					for(TariffAdjustmentRate adjustment : program.adjustments) {
						TariffCalculator.debug.log(8,"    * Adjustment ( TariffType : " + adjustment.tariffType + " )");
						for(TariffTimeSlot slot : adjustment.timeslots) {
							TariffCalculator.debug.log(8,"     ~ " + slot.rate.title + " ( $" + slot.rate.stepAmount + " / " + slot.rate.stepSecond + "s , StepInc = " + slot.rate.stepIncrement + " , StepDis = " + slot.rate.disableStep + " )");
							String periodStr = "";
							for(TariffPeriod period : slot.periods) {
								if (periodStr.length() > 0) periodStr += " , ";
								periodStr += period.toString();
							}
							TariffCalculator.debug.log(8,"        " + periodStr + " ( CutMode : " + slot.cutMode.getTag() + " , PathMode : " + slot.pathMode + " )");
							if (slot.rate.conditions.size()>0) TariffCalculator.debug.log(8,"      + Constraint :");
							for(TariffCondition condition : slot.rate.conditions) {
								TariffCalculator.debug.log(8,"         " + condition);
							}
							for (TariffStepCheck check : slot.rate.checks) {
								TariffCalculator.debug.log(8,"      - Step Check ( " + check.mode.getTag() + " )");
								for(TariffCondition condition : check.conditions) {
									TariffCalculator.debug.log(8,"         " + condition);
								}
								for (TariffExecution execution : check.executions) {
									TariffCalculator.debug.log(8,"       > " + execution);
								}
							}
						}
					}
					i++;
				}
			}
		} catch (IOException ioe) {
			// Read failures and null dereferences anywhere in loading are reported with the
			// read-error text naming the file.
			throw new Exception(TariffLanguage.PROFILE_READ_ERROR.replaceAll("%file%",xmlFile.getName()));
		} catch (NullPointerException npe) {
			throw new Exception(TariffLanguage.PROFILE_READ_ERROR.replaceAll("%file%",xmlFile.getName()));
		} catch (Exception e) {
			// Any other exception is logged at level 4 and replaced by the damaged-profile text,
			// which names the file and shows the key in hex. This includes the "no data" and
			// missing-tag exceptions thrown above.
			TariffCalculator.debug.log(4,e.toString());
			throw new Exception(TariffLanguage.PROFILE_DAMAGED.replaceAll("%file%",xmlFile.getName()).replaceAll("%key%",dksh.util.StringTool.getHexString(decodeKey,2)));
		}
	}
	
	/**
	 * Uses a fixed file name and has no file read. The programs are added from the exclusive slot.
	 */
	TariffProfile(TariffExclusiveTimeSlot exclusiveTimeSlot) {
		this.fileName = "ExclusiveTimeSlot.tp2";
		this.effective = new TariffDateTime(0L);
		this.lastModify = -1;
		this.programs.addAll(exclusiveTimeSlot.programs);
	}
	
	public int compareTo(TariffProfile anotherProfile) {
		return this.effective.compareTo(anotherProfile.effective);
	}
	
	/**
	 * Programs are checked in list order and day types in each program's order. Returns null when
	 * none matches.
	 */
	TariffProgram getProgramForCurrentNode(TariffNode node) {
		for(TariffProgram program : this.programs) {
			for(TariffDayType type : program.availableDayType) {
				if (node.getCurrentTimePointer().isType(type)) {
					return program;
				}
			}
		}
		return null;
	}
	
	/**
	 * Cuts at the first ".tp2", ignoring case, so "Std.TP2" gives "Std". Names without it are
	 * returned whole.
	 */
	public String toString() {
		int extIndex = this.fileName.toLowerCase().indexOf(".tp2");
		if (extIndex < 0) return this.fileName;
		return this.fileName.substring(0,extIndex);
	}
	
}
