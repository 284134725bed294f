/*
 * Turns a downloaded M4A into an MP3 on the device, in pure Java: jcodec demuxes the MP4 and
 * decodes its first AAC track to 16-bit little-endian PCM, and jump3r's LAME encoder writes it
 * out at 192 kbps constant bit rate, the ~190 kbps the download dialog estimates.
 */
package com.galrarix.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;
import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

/** تحويل الصوت من M4A لـ MP3 على الجهاز. */
public class Mp3Encoder {
    public static void toMp3(File src, File out) throws Exception {
        try (SeekableByteChannel ch = NIOUtils.readableChannel(src); OutputStream os = new FileOutputStream(out)) {
            MP4Demuxer dm = MP4Demuxer.createMP4Demuxer(ch);
            if (dm.getAudioTracks().isEmpty()) throw new java.io.IOException("no audio");
            DemuxerTrack tr = dm.getAudioTracks().get(0);
            // The demuxer hands AAC packets over with an ADTS header, which the decoder reads.
            AACDecoder dec = new AACDecoder(tr.getMeta().getCodecPrivate());
            LameEncoder enc = null; byte[] mp3 = null; Packet p;
            try {
                while ((p = tr.nextFrame()) != null) {
                    AudioBuffer ab = dec.decodeFrame(p.getData(), null);
                    // The encoder is made for the first decoded frame's rate and channel count.
                    if (enc == null) {
                        enc = new LameEncoder(new AudioFormat(ab.getFormat().getSampleRate(), 16, ab.getFormat().getChannels(), true, false),
                            192, LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
                        mp3 = new byte[enc.getMP3BufferSize()];
                    }
                    ByteBuffer b = ab.getData(); byte[] pcm = NIOUtils.toArray(b);
                    for (int off = 0; off < pcm.length; ) {
                        int n = Math.min(enc.getPCMBufferSize(), pcm.length - off);
                        os.write(mp3, 0, enc.encodeBuffer(pcm, off, n, mp3));
                        off += n;
                    }
                }
                if (enc == null) throw new java.io.IOException("no audio");
                os.write(mp3, 0, enc.encodeFinish(mp3));
            } finally { if (enc != null) enc.close(); }
        }
    }
}
