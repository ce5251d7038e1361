/*
 * Writes an int pixel array as a PNG stream in this order: signature, an IHDR chunk, one IDAT
 * chunk and an empty IEND chunk. Every byte goes through writeByte or writeBytes, which send it to
 * the output and also feed one CRC32 passed down from pngEncode. Each chunk writer writes the
 * length, resets the CRC, then writes the type and data, so the checksum it appends covers exactly
 * what PNG requires.
 */
package mvx.os.wm.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class PNGEncoder  {
    private final static byte[] IHDR = new byte[] { 'I', 'H', 'D', 'R' };
    private final static byte[] IDAT = new byte[] { 'I', 'D', 'A', 'T' };
    private final static byte[] IEND = new byte[] { 'I', 'E', 'N', 'D' };
    private final static byte[] PNG_ID = new byte[] { (byte) 0x89, (byte) 'P',
                                    (byte) 'N', (byte) 'G', (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A };

    /** Encode RGB pixel data as an uncompressed PNG image
     *
     *@exception    IOException
     *@param rgbRawData          pixels, one int per pixel (0xRRGGBB)
     *@param width
     *@param height
     *@param outStream           receives the PNG bytes
     */
    public static void pngEncode( int[] rgbRawData, int width, int height, OutputStream outStream ) throws IOException {
        // Shared by all writers; its value only means something between a chunk writer's reset and
        // its checksum write.
        CRC32 crc = new CRC32();

        // magic number
        writeBytes(PNG_ID, outStream, crc);

        // image header
        writeHeader(width, height, outStream, crc);

        // image data
        writeImageData(width, height, rgbRawData, outStream, crc);

        // end image
        writeEnd(outStream, crc);
        outStream.flush();
    }


    private static void writeBytes( byte[] bytes, OutputStream out, CRC32 crc ) throws IOException {
        out.write( bytes, 0, bytes.length );
        crc.update( bytes );
    }


    // big-endian
    private static void writeInt( int i, OutputStream out, CRC32 crc ) throws IOException {
        // Shifts 24, 16, 8, 0 give most significant byte first; 13 is written as 0, 0, 0, 13.
        for ( int shift = 24; shift >= 0; shift -= 8 ) {
            writeByte( ( i >> shift ) & 0xFF, out, crc );
        }
    }


    private static void writeByte( int b, OutputStream out, CRC32 crc ) throws IOException {
        out.write( b );
        crc.update( b );
    }


    private static void writeHeader( int width, int height, OutputStream out, CRC32 crc ) throws IOException {
        // IHDR data is 13 bytes: width and height as 4-byte ints plus five single bytes.
        writeInt( 13, out, crc );
        // Reset after the length because the chunk CRC excludes the length field.
        crc.reset();
        writeBytes( IHDR, out, crc );
        writeInt( width, out, crc );
        writeInt( height, out, crc );
        writeByte( 8, out, crc );		// 8 bit color depth
        writeByte( 2, out, crc );		// RGB
        writeByte( 0, out, crc );		// Deflate compression
        writeByte( 0, out, crc );		// filter method 0
        writeByte( 0, out, crc );    // no interlacing

        // The cast keeps the 32-bit checksum bits, which writeInt then emits big-endian.
        writeInt( (int) crc.getValue(), out, crc );
    }


    private static void writeImageData( int width, int height, int[] argbRawData,
        OutputStream out, CRC32 crc )
        throws IOException {

        // Stored deflate blocks, so the output is slightly larger than the raw height*(1+3*width)
        // bytes.
        Deflater deflater = new Deflater( Deflater.NO_COMPRESSION );
        ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 );
        DeflaterOutputStream dos = new DeflaterOutputStream( baos, deflater );
        for ( int yPos = 0; yPos < height; yPos ++ ) {
            // Each scanline must start with a filter type byte; 0 means bytes follow unchanged.
            dos.write( 0 ); // no filter
            for ( int xPos = 0; xPos < width; xPos ++ ) {
                // Row-major indexing, so the array needs at least width*height entries; the top
                // byte is dropped and 0x123456 becomes bytes 0x12, 0x34, 0x56.
                int color = argbRawData[ xPos + yPos * width];
                dos.write( ( color >> 16 ) & 0xFF );  // r
                dos.write( ( color >> 8  ) & 0xFF );  // g
                dos.write( ( color       ) & 0xFF );  // b
            }
        }
        // Closing completes the deflate stream into the buffer; toByteArray before this would miss
        // the final block.
        dos.close();
        deflater.finish();
        byte[] bytes = baos.toByteArray();
        // The chunk length must precede the data, so the whole image is buffered in memory first.
        writeInt( bytes.length, out, crc );
        crc.reset();
        writeBytes( IDAT, out, crc );
        writeBytes( bytes, out, crc );
        writeInt( (int) crc.getValue(), out, crc );
    }


    private static void writeEnd( OutputStream out, CRC32 crc ) throws IOException {
        // IEND carries no data, so its CRC covers only the four type bytes.
        writeInt( 0, out, crc );
        crc.reset();
        writeBytes( IEND, out, crc );
        writeInt( (int) crc.getValue(), out, crc );
    }

    public final static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
