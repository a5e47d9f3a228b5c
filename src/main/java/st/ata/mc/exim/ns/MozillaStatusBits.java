package st.ata.mc.exim.ns;

/**
 * Bits of the hex X-Mozilla-Status header that Mozilla-family mailers write on each message of
 * their mbox folders.
 */
public interface MozillaStatusBits {
  /** The message has been read. */
  int MSG_READ = 0x1;
  /** The message has been replied to. */
  int MSG_REPLIED = 0x2;
  /** The message is flagged (marked). */
  int MSG_MARKED = 0x4;
  /** The message was deleted and awaits compaction. */
  int MSG_EXPUNGED = 0x8;
  /** The message is queued for sending. */
  int MSG_QUEUED = 0x800;
}
