/*
 * Connects a transcoder to a TranscodingUpload. The upload starts as soon as transcoding starts,
 * and the expected upload length is re-estimated from the growing output. The final state decides
 * whether the transcoded file is finalized, deleted for a plain upload, or reported as a transfer
 * error, and every final state allows transcoding again.
 */
package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Listens for transcode events and advances the upload.
 */
 class TranscodeUploadListener extends TranscodeTask {

    /** Outer transfer reference - it is set after the super constructor call */
     final TranscodingUpload owner;

     TranscodeUploadListener(TranscodingUpload upload, File input, File output, MuxerFactory factory,
                                    Context context)
    {
        super(input, output, factory, context);
        owner = upload;
    }
    /**
     * Estimates the final size as written bytes × 100 / percent: 30,000,000 bytes at 25% gives
     * 120,000,000, which becomes the owner's file and checkpoint length. Progress at or below 4%
     * or at 98% and above is skipped, and an unreadable or empty output file leaves the length
     * unchanged.
     */
    @Override
    public void onProgress(float progress, BaseTranscoder transcoder)
    {
        long tFile_size = 0;
        try
        {
        	tFile_size = owner.getTranscodedFile().length();
        }
        catch (Exception ex)
        {        	
        	Logger2.info("RP-Transfer", "onProgressChanged: transcoded file was not created yet");        	
        }
        
        //Only try adjusting after 4% progress
        if((tFile_size > 0) && (progress < 98) && (progress > 4.0))
        {
            float newSize = tFile_size * 100L / progress ;
            
            Logger2.info("RP-Transfer", "onProgressChanged: readjusting the file size from: " + newSize + " to: " + owner.fileLength);
            owner.fileLength = (long)newSize;
            owner.setCheckpointLength(owner.fileLength);
        }
    }
    /**
     * Not enough resources and no transcoding needed both delete the output and switch the owner
     * to a normal upload through fallbackToNormal. Cancel only deletes the output. Any other
     * non-finished state deletes the output and is reported through onTransferError with the
     * owner's current task; a device that cannot transcode also turns transcoding off.
     */
    @Override
    public void reportState(TranscodeState state)
    {
        Logger2.info("RP-Transfer", "---------------------------------------------------");
        Logger2.info("RP-Transfer", "---------TRANSCODING COMPLETED  "  + state + " -------------");
        Logger2.info("RP-Transfer", "---------------------------------------------------");
        
        if(state == TranscodeState.STATE_FINISHED)
        {
            owner.finalizeTranscodedFile();
            Logger2.verbose("RP-Transfer", "Transcode completed sucessfully");
            owner.setTranscodeState(TranscodeState.STATE_FINISHED);            
            
        }
        else if(state == TranscodeState.STATE_CANCELED)
        {
            //clean transcoded file
            Logger2.verbose("RP-Transfer", "Transcode was canceled");
            owner.deleteTranscodeFile(true);            
        }
        else if(state == TranscodeState.STATE_ERROR_NOT_ENOUGH_RESOURCES)
        {
            //clean transcoded file
            Logger2.verbose("RP-Transfer", "Transcode failed since we do not have enough resouces");
            owner.deleteTranscodeFile(true);
            //fallback to normal upload
            owner.fallbackToNormal = true;
            owner.applyFlags(true, false);

        }
        else if(state == TranscodeState.STATE_FINISHED_NO_TRANSCODING_NEEDED)
        {
            //clean transcoded file
            Logger2.verbose("RP-Transfer", "Transcode was not necessary - finished");
            owner.deleteTranscodeFile(true);
            owner.fallbackToNormal = true;
            //Fallback to normal uploade
            owner.applyFlags(true, false);
        }
        else
        {
            Logger2.verbose("RP-Transfer", "Transcode failed with status:"+ state);

            owner.deleteTranscodeFile(true);
            
            if (state == TranscodeState.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE)
            {
                //disable transcode support
                TranscodingUpload.disableTranscodeSupport();
                
            }
            //Try to upload the original
            Logger2.verbose("RP-Transfer", "Trying the upload again: " + state);
            owner.onTransferError(owner.pollTask, new TranscodeException(state));
        }
        // Runs after every branch, so transcoding is allowed again whatever the outcome.
        TranscodingUpload.setTranscodeAllowed(true);        
    }
    /**
     * FINISHED is not forwarded here, because reportState sets it only after the file is
     * finalized. Entering TRANSCODING starts the upload while the output is still being written.
     */
    @Override
    public void onStateChanged(TranscodeState state, BaseTranscoder transcoder)
    {
        if (state != TranscodeState.STATE_FINISHED)
        {
            owner.setTranscodeState(state);
        }
        
        if(state == TranscodeState.STATE_TRANSCODING)
        {
            Logger2.info("RP-Transfer", "---------------------------------------------------");
            Logger2.info("RP-Transfer", "---------TRANSCODING STARTED     ----------------");
            Logger2.info("RP-Transfer", "---------------------------------------------------");
            Logger2.debug("RP-Transfer", "transcode: Transcoding indicated we are transcoding.");
            owner.startUpload();
        }
    }

}
