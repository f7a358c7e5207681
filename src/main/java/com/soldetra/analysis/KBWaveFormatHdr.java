package com.soldetra.analysis;

/**
 * Builds the 44-byte PCM WAV header. Every multi-byte field is written little-endian.
 */
public class KBWaveFormatHdr
{
    private int mFmtTag;
    private int mChannel;
    private long mSampleRate;
    private int mBitsPerSample;

    @SuppressWarnings("unused")
    private KBWaveFormatHdr()
    {
    }

    /**
     * Constructor of WAVHeader with attributes.
     * 
     * @param fmtTag
     *            The tag value of a valid WAV header
     * @param sampleRate
     *            The samplerate of a valid WAV header
     * @param channel
     *            The channel number of a valid WAV header
     * @param bitsPerSample
     *            The bits per sample of a valid WAV header
     */
    public KBWaveFormatHdr(int fmtTag, long sampleRate, int channel, int bitsPerSample)
    {
        super();
        mFmtTag = fmtTag;
        mSampleRate = sampleRate;
        mChannel = channel;
        mBitsPerSample = bitsPerSample;
    }

    /**
     * Create PCM header.
     * 
     * @param waveDataSize
     *            The undetermined wave file data in bytes
     * @param pcmDataSize
     *            Pure PCM encoded data in bytes
     * @return Return wav header as byte array
     */
    public byte[] createPcmWavHdr(long waveDataSize, long pcmDataSize)
    {
        // format tag 1 = PCM
        if (mFmtTag != 1) {
            // We only handle PCM
            return null;
        }

        // Only the low 32 bits of each size are written, so larger sizes wrap.
        int cchar;
        // 44 bytes = 12 for RIFF/WAVE + 24 for fmt + 8 for the data chunk header.
        byte[] buffer = new byte[44];
        int blockAlign = getBlockAlign();
        long bitRate = getBitRate();
        // For 8000 Hz, mono, 16 bit: blockAlign is 2, bitRate is 128000, and bytes per second is
        // 16000.
        long dwBytesPerSecond = bitRate / 8L;

        cchar = 0;
        buffer[cchar++] = 'R'; // chunk id 'RIFF'
        buffer[cchar++] = 'I';
        buffer[cchar++] = 'F';
        buffer[cchar++] = 'F';
        // Least significant byte first, as RIFF requires.
        buffer[cchar++] = (byte) ((0x000000ff) & (waveDataSize)); // chunk size
        buffer[cchar++] = (byte) ((0x000000ff) & (waveDataSize >> 8));
        buffer[cchar++] = (byte) ((0x000000ff) & (waveDataSize >> 16));
        buffer[cchar++] = (byte) ((0x000000ff) & (waveDataSize >> 24));
        buffer[cchar++] = 'W'; // chunk format 'WAVE'
        buffer[cchar++] = 'A';
        buffer[cchar++] = 'V';
        buffer[cchar++] = 'E';
        buffer[cchar++] = 'f'; // sub chunk 1 id
        buffer[cchar++] = 'm';
        buffer[cchar++] = 't';
        buffer[cchar++] = ' ';
        // A 16-byte fmt body is the plain PCM form with no extension fields.
        buffer[cchar++] = 16; // sub chunk 1 size
        buffer[cchar++] = 0;
        buffer[cchar++] = 0;
        buffer[cchar++] = 0;

        buffer[cchar++] = (byte) (mFmtTag & 0xff); // wFormatTag
        buffer[cchar++] = (byte) (mFmtTag >> 8 & 0xff);
        buffer[cchar++] = (byte) (mChannel & 0xff); // nChannels
        buffer[cchar++] = (byte) (mChannel >> 8 & 0xff);

        buffer[cchar++] = (byte) ((0x000000ff) & mSampleRate); // nSamplesPerSec
        buffer[cchar++] = (byte) ((0x000000ff) & (mSampleRate >> 8));
        buffer[cchar++] = (byte) ((0x000000ff) & (mSampleRate >> 16));
        buffer[cchar++] = (byte) ((0x000000ff) & (mSampleRate >> 24));

        buffer[cchar++] = (byte) ((0x000000ff) & dwBytesPerSecond); // nAvgBytesPerSec
        buffer[cchar++] = (byte) ((0x000000ff) & (dwBytesPerSecond >> 8));
        buffer[cchar++] = (byte) ((0x000000ff) & (dwBytesPerSecond >> 16));
        buffer[cchar++] = (byte) ((0x000000ff) & (dwBytesPerSecond >> 24));

        buffer[cchar++] = (byte) (blockAlign & 0xff); // nBlockAlign
        buffer[cchar++] = (byte) (blockAlign >> 8 & 0xff);

        buffer[cchar++] = (byte) (mBitsPerSample & 0xff); // wBitsPerSample
        buffer[cchar++] = (byte) (mBitsPerSample >> 8 & 0xff);

        // data sub chunk
        buffer[cchar++] = 'd'; // sub chunk 2 id
        buffer[cchar++] = 'a';
        buffer[cchar++] = 't';
        buffer[cchar++] = 'a';

        // Only the PCM bytes are counted here, not the header.
        buffer[cchar++] = (byte) ((0x000000ff) & pcmDataSize); // chunk size
        buffer[cchar++] = (byte) ((0x000000ff) & (pcmDataSize >> 8));
        buffer[cchar++] = (byte) ((0x000000ff) & (pcmDataSize >> 16));
        buffer[cchar++] = (byte) ((0x000000ff) & (pcmDataSize >> 24));
        // end data sub chunk

        return buffer;
    }

    /**
     * This method is used to get nBlockAlign information of WAV Format
     * Header. nBlockAlign specifies the block align. It is calculated by:
     * nChannels * wBitsPerSample / 8.
     * 
     * @return Return nBlockAlign information.
     */
    public int getBlockAlign()
    {
        // Integer division: 1 channel at 12 bits gives 1, not 1.5, so sizes are exact only for
        // multiples of 8 bits.
        return (mChannel * mBitsPerSample / 8);
    }

    /**
     * This method is used to get nBitRate information of WAV Format
     * Header. nBitRate specifies the bit rate of the wave file. It is
     * calculated by: nSamplesPerSecond * nBlockAlign * 8.
     * 
     * @return Return nBitRate information.
     */
    public long getBitRate()
    {
        // The same as 8 × bytes per second. 8000 Hz with blockAlign 2 gives 128000.
        return 8 * (mSampleRate * getBlockAlign());
    }
}
