/*
 * Modes for a reader's background task or current card action.
 */
package dksh.card;

public enum TaskType {
  ALIVE_DETECT,
  CAPTURE,
  EJECT,
  DISPENSE,
  CLOSE,
  POLL,
  PAYMENT,
  VALUE_ADD,
  WRITE,
  NULL,
  DAY_END,
  INIT,
}
