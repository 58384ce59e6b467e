/*
 * Carries one replication message queued for the decoder: its buffer, LSN and commit flag, with
 * size taken from the bytes remaining at construction.
 */
package belnono;

import java.nio.ByteBuffer;

import org.postgresql.replication.LogSequenceNumber;

public class QueuedMessage {
	public long size;
	public ByteBuffer msg;
	public LogSequenceNumber lsn;
	public boolean itIsCommit;
	
	QueuedMessage(ByteBuffer msg, LogSequenceNumber lsn, boolean itIsCommit) {
		this.size = msg.remaining();
		this.msg = msg;
		this.lsn = lsn;
		this.itIsCommit = itIsCommit;
	}
}
