/*
 * Defines callbacks that receive a SQL statement with its sending member and task id.
 */
package dksh.fieldnet;

public interface FieldNetSyncListener {
	public void statementShadowable(FieldNetMember fromMember, long taskId, String sqlStatement);
	public void statementCommittable(FieldNetMember fromMember, long taskId, String sqlStatement);
}
