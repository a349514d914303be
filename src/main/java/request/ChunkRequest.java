/*
 * Sends a list of EffectItem entries as a command. ChunkInfo supplies the task id, event type and
 * frequency fields, and the list supplies both its count and its items to an EffectListRequest
 * sent as message type 2.
 */
package request;

import com.bmob.btp.callback.CommonListener;

import java.nio.ByteBuffer;
import java.util.List;

import message.ChunkInfo;
import message.EffectItem;
import message.EffectListRequest;

public final class ChunkRequest extends Request {


	private ChunkInfo info;
	
	private List<EffectItem> chunks;

	public ChunkRequest(int id,ChunkInfo info,List<EffectItem> chunks,
			CommonListener listener) {
		super(id, protocol.RequestType.COMMAND, listener);
		this.info = info;
		this.chunks = chunks;
	}

	@Override
	public final ByteBuffer buildPayload() {
		// This local info hides the field, so this.info is the ChunkInfo. chunks must be non-null
		// because its size is read here.
		EffectListRequest info = new EffectListRequest(
				this.info.getTaskId(),this.info.getEventType(),this.info.getFrequency(),this.info.getFrequencyType(),this.chunks.size(),chunks);
		// buildMessage also stores the EffectListRequest as this request's attachment.
		return this.buildMessage(this.getId(), 2, info);
	}
}
