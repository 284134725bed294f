/*
 * Turns a downloaded M4A into an MP3 on the device, in pure Java: jcodec demuxes the MP4 and
 * decodes its first AAC track to 16-bit little-endian PCM, and jump3r's LAME encoder writes it
 * out at 192 kbps constant bit rate, the ~190 kbps the download dialog estimates. Lame and its
 * modules are wired here as jump3r's lowlevel.LameEncoder wires them: that class needs
 * javax.sound.sampled, which Android lacks.
 */
package com.galrarix.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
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
            Lame lame = null; LameGlobalFlags g = null; byte[] mp3 = new byte[Lame.LAME_MAXMP3BUFFER]; Packet p;
            try {
                while ((p = tr.nextFrame()) != null) {
                    AudioBuffer ab = dec.decodeFrame(p.getData(), null);
                    int nc = ab.getFormat().getChannels(), rate = ab.getFormat().getSampleRate();
                    // The encoder is made for the first decoded frame's rate and channel count.
                    if (lame == null) {
                        lame = new Lame(); GainAnalysis ga = new GainAnalysis(); BitStream bs = new BitStream(); Presets ps = new Presets();
                        QuantizePVT qp = new QuantizePVT(); Quantize qu = new Quantize(); VBRTag vt = new VBRTag(); Version v = new Version();
                        ID3Tag id3 = new ID3Tag(); Reservoir rv = new Reservoir(); Takehiro tk = new Takehiro();
                        lame.setModules(ga, bs, ps, qp, qu, vt, v, id3, null);
                        bs.setModules(ga, null, v, vt); id3.setModules(bs, v); ps.setModules(lame); qu.setModules(bs, rv, qp, tk);
                        qp.setModules(tk, rv, lame.enc.psy); rv.setModules(bs); tk.setModules(qp); vt.setModules(lame, bs, v);
                        g = lame.lame_init();
                        g.in_samplerate = rate; g.num_channels = nc; g.brate = 192; g.quality = 5;
                        id3.id3tag_init(g); g.write_id3tag_automatic = false;
                        if (lame.lame_init_params(g) < 0) throw new java.io.IOException("MP3 encoder refused " + rate + " Hz");
                    }
                    // LAME takes each channel apart, its 16-bit samples in the top half of an int.
                    ShortBuffer s = ab.getData().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    int n = s.remaining() / nc; int[] l = new int[n], r = new int[n];
                    for (int i = 0; i < n; i++) { l[i] = s.get(i * nc) << 16; r[i] = s.get(i * nc + nc - 1) << 16; }
                    os.write(mp3, 0, lame.lame_encode_buffer_int(g, l, r, n, mp3, 0, mp3.length));
                }
                if (lame == null) throw new java.io.IOException("no audio");
                os.write(mp3, 0, lame.lame_encode_flush(g, mp3, 0, mp3.length));
            } finally { if (lame != null) lame.lame_close(g); }
        }
    }
}
