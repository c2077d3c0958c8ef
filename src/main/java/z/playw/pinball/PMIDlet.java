/*
 * Starts the pinball game, keeps a small encrypted user profile in the device record store, and
 * derives feature switches and server URLs from application properties. startApp records the
 * single instance and launches a thread whose run calls init and then hands control to the canvas
 * until the game ends. init loads or creates the profile, reads the properties, trims the main
 * menu to the enabled features and builds the URLs. Every record write goes through writeRecord,
 * which replaces the store's contents with one record enciphered by cipherBlock; readRecordStream
 * reverses that for the first record.
 */
package z.playw.pinball;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.engine.PinballCanvas;

public class PMIDlet
extends MIDlet
implements Runnable {

    /**
     * Set once by the first startApp; later calls to startApp only bring the canvas back to the
     * display.
     */
    public static PMIDlet instance;
    public static Display display;
    public Thread thread;
    public static PinballCanvas canvas;
    public static String version;
    public static String zedId   = "";
    public static String userName = "";
    public static String imsi    = "";
    public static String email   = "";
    public static String pgUrl;
    public static String miextUrl;
    public static String customerCode;
    public static long startTime = 0;
    /**
     * True only when both the zedid and pg_url properties exist and the first sflags character
     * does not switch it off.
     */
    public static boolean networkEnabled = false;
    public static boolean xtraEnabled = false;
    public static boolean musicOn;

    /**
     * The two language arrays are parallel: the same index gives the word for "language" and the
     * language's own name, five entries each.
     */
    public static short indices[] = {0,1,2,3,4};
    public static final String languageKeys[] = {"LANGUAGE","LANGUE","SPRACHE","LINGUA","IDIOMA"};
    public static final String languageNames[] = {"ENGLISH","FRAN\u00c7AIS","DEUTSCH","ITALIANO","ESPA\u00d1OL"};

    /**
     * Persisted in the user record; -1 means activate has not yet run.
     */
    public static int status = -1;

    // Key for the record store cipher
    public static int[] key =
    new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };

    public PMIDlet() {
    }

    public void destroyApp(boolean flag) throws MIDletStateChangeException {
    }

    public final void exit() {
        try {
            destroyApp(true);
            notifyDestroyed();
        }
        catch(MIDletStateChangeException midletstatechangeexception) {
            midletstatechangeexception.printStackTrace();
        }
    }

    public void pauseApp() {
        if(canvas != null)
        canvas.hideNotify();
    }

    public void startApp() {
        // Guards against a second worker thread, since startApp runs again each time the MIDlet
        // resumes from pause.
        if(instance == null) {
            instance = this;
            display = Display.getDisplay(this);
            thread = new Thread(this);
            thread.start();
        }
        // On a resume the canvas already exists, so it only needs to be made current again.
        if(canvas != null)
        display.setCurrent(canvas);
    }

    public void run() {
        init();

        // The canvas is built on this worker thread after init, so it sees the loaded profile and
        // the filtered menu.
        if(canvas == null)
        {
            canvas = new PinballCanvas();
            display.setCurrent(canvas);
            canvas.serviceRepaints();
        }
        // start blocks this thread. The MIDlet exits once it returns.
        canvas.start();
        exit();
    }

    public static void saveUserData() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Record layout: length-prefixed name, length-prefixed email, 8-byte start time,
            // 4-byte status. For name "Ann" and an empty email that is 4+1+8+4 = 17 bytes, padded
            // to 24 by encrypt.
            dataoutputstream.write(encodeString(userName));
            dataoutputstream.write(encodeString(email));
            dataoutputstream.writeLong(startTime);
            dataoutputstream.writeInt(status);
            writeStream("hmuserdata",bytearrayoutputstream);
            dataoutputstream.close();
            bytearrayoutputstream.close();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void loadUserData() {
        try {
            // Fields must be read back in exactly the order saveUserData writes them.
            DataInputStream datainputstream = readRecordStream("hmuserdata");
            if(datainputstream != null) {
                userName = readString(datainputstream);
                email = readString(datainputstream);
                startTime = datainputstream.readLong();
                status = datainputstream.readInt();
            }
            else {
                zedId = "";
                userName = "";
                email = "";
                startTime = System.currentTimeMillis();
                saveUserData();
            }
        }
        catch(Exception exception) {
            // A record that cannot be parsed, such as one cut short, is replaced by a fresh
            // profile the same way.
            zedId = "";
            userName = "";
            email = "";
            startTime = System.currentTimeMillis();
            saveUserData();
        }
    }

    public final void init() {
        version    = getAppProperty("MIDlet-Version");
        // The profile is loaded first so that status is known before the activation check at the
        // end of init; zedId is reset by a missing record but then re-read from the properties
        // below.
        loadUserData();

        zedId      = getAppProperty("zedid");
        pgUrl      = getAppProperty("pg_url");
        customerCode = getAppProperty("pw_cu");

        if(customerCode == null)
            customerCode = "NONE";

        String flags = getAppProperty("sflags");
        if(zedId != null && pgUrl != null) {
            networkEnabled = true;
        }

        // The first flag can only turn networking off, never on. Example: both properties present
        // and sflags "01" give networkEnabled false and xtraEnabled true.
        if(flags != null && flags.length() >= 2) {
            if(networkEnabled)
            networkEnabled = (flags.charAt(0) == '1');
            xtraEnabled = (flags.charAt(1) == '1');
        }
        // Must run after both feature flags are final, since it removes menu entries based on
        // them.
        filterMenuItems();

        miextUrl   = buildUrl(0);
        buildUrl(1);

        // -1 means not yet activated. activate sets language 0, and that status is persisted.
        if(status == -1) {
            if(activate() != -1)
            saveUserData();
        }

    }

    public static String buildUrl(int s) {
        StringBuffer stringbuffer = new StringBuffer("http://");
        stringbuffer.append(pgUrl);
        stringbuffer.append("/pg/");

        switch(s) {
            case 0:
                stringbuffer.append("miext");
            break;

            case 1:
                stringbuffer.append("gw");
            break;
        }
        return stringbuffer.toString();
    }

    public static int activate() {
        status = 0;
        return status;
    }

    public static void clearRecords(String s) {
        try {
            RecordStore recordstore         = RecordStore.openRecordStore(s, true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null,null,false);
            while(recordenumeration.hasNextElement()) {
                recordstore.deleteRecord(recordenumeration.nextRecordId());
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Closing the byte stream here is harmless for the caller, because a ByteArrayOutputStream
     * close does not discard its buffer.
     */
    public static void writeStream(String s, ByteArrayOutputStream bytearrayoutputstream) {
        writeRecord(s, bytearrayoutputstream.toByteArray());
        try {
            bytearrayoutputstream.close();
        }
        catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    public static void writeRecord(String s, byte abyte0[]) {
        try {
            RecordStore recordstore         = RecordStore.openRecordStore(s, true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null,null,false);

            // Deleting every existing record first keeps the store at one record, which is the one
            // readRecordStream reads back.
            while(recordenumeration.hasNextElement())
            recordstore.deleteRecord(recordenumeration.nextRecordId());

            abyte0 = encrypt(abyte0);
            recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public static DataInputStream readRecordStream(String s) {
        RecordStore recordstore = null;
        try {
            recordstore                     = RecordStore.openRecordStore(s, false);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null,null,false);
            // Throws when the store is missing or holds no record; the catch below then closes the
            // store and returns null, which callers take to mean no saved data.
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(decrypt(recordenumeration.nextRecord()));
            DataInputStream datainputstream      = new DataInputStream(bytearrayinputstream);
            // The data is already copied into the byte array, so the store can be closed before
            // the stream is returned.
            recordstore.closeRecordStore();
            return datainputstream;
        }
        catch(Exception exception) {
            try {
                if(recordstore != null)
                recordstore.closeRecordStore();
            }
            catch(Exception closing) {}
            return null;
        }
    }

    public static String readString(ByteArrayInputStream bytearrayinputstream) {
        String s = null;
        try {
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            s = readString(datainputstream);
            datainputstream.close();
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
        return s;
    }

    public static String readString(DataInputStream datainputstream) {
        try {
            byte byte0;
            // A zero or negative length byte, or any read failure, yields "" rather than an
            // exception.
            if((byte0 = datainputstream.readByte()) > 0) {
                byte abyte0[] = new byte[byte0];
                for(int i = 0; i < byte0; i++)
                abyte0[i] = datainputstream.readByte();

                return new String(abyte0);
            }
        }
        catch(Exception exception) {}
        return "";
    }

    /**
     * The layout is one length byte followed by the string bytes. The length is the byte count
     * cast to a byte, so only lengths 1..127 read back through readString. An empty string writes
     * just a 0 byte.
     */
    public static byte[] encodeString(String s) {
        byte abyte0[];
        byte abyte1[] = s.getBytes();
        (abyte0 = new byte[abyte1.length + 1])[0] = (byte)abyte1.length;
        for(int i = 0; i < abyte1.length; i++)
        abyte0[i + 1] = abyte1[i];

        return abyte0;
    }

    private static final int DELTA = 0x9e3779b9;

    public static final byte[] encrypt(byte[] data)  {
      // Rounds up to whole 8-byte blocks; for 17 bytes that is 3 blocks, and the 7 extra bytes
      // stay zero in tmp before enciphering.
      int blocks = data.length / 8;
      if (data.length % 8 > 0)
          blocks++;

      byte[] tmp;
      byte[] result = new byte[(tmp = new byte[blocks * 8]).length];
      System.arraycopy(data, 0, tmp, 0, data.length);

      for (int i=0; i<blocks; i++) {
          byte[] block = cipherBlock(tmp, i*8, false);
          System.arraycopy(block, 0, result, i*8, 8);
      }
      return result;
    }

    // Enciphers or deciphers the 8-byte block at offset with the record key
    public static final byte[] cipherBlock(byte[] block, int offset, boolean decrypt) {
      int k = offset;
      // Bytes 0..3 form the first 32-bit half y in little-endian order, and bytes 4..7 form z.
      int y = (block[k++] & 0xFF);
      y |= (block[k++] & 0xFF) << 8;
      y |= (block[k++] & 0xFF) << 16;
      y |= block[k++] << 24;

      int z = (block[k++] & 0xFF);
      z |= (block[k++] & 0xFF) << 8;
      z |= (block[k++] & 0xFF) << 16;
      z |= block[k] << 24;

      int sum=0, n=0;
      if (!decrypt) {
          // Each of the 32 rounds updates y, advances sum by DELTA, then updates z, choosing key
          // words from the low bits of sum and from bits 11..12 of sum.
          while (n++ < 32) {
              y += (z << 4 ^ z >> 5) + z ^ sum + key[sum & 3];
              sum += DELTA;
              z += (y << 4 ^ y >> 5)+ y ^ sum + key[(sum >> 11) & 3];
          }
      } else {
          // Deciphering starts sum at its final encipher value and runs the rounds backwards,
          // undoing z before y, so it exactly inverts the branch above.
          sum = 0xc6ef3720;
          while (n++ < 32) {
              z -= (y << 4 ^ y >> 5) + y ^ sum + key[(sum >> 11) & 3];
              sum -= DELTA;
              y-= (z << 4 ^ z >> 5)+ z ^ sum + key[sum & 3];
          }
      }

      final byte[] result=new byte[8];
      result[0] = (byte)y;
      // Unsigned shifts write the halves back in the same little-endian layout they were read
      // from.
      result[1] = (byte)(y >>> 8);
      result[2] = (byte)(y >>> 16);
      result[3] = (byte)(y >>> 24);

      result[4] = (byte)z;
      result[5] = (byte)(z >>> 8);
      result[6] = (byte)(z >>> 16);
      result[7] = (byte)(z >>> 24);
      return result;
    }

    public static byte[] decrypt(byte[] data) {
        final byte[] result = new byte[data.length];
        // Any trailing bytes past a whole block are left as zeros; records written by encrypt are
        // always whole blocks.
        final int blocks = data.length / 8;

        for (int i=0; i<blocks; i++) {
            final byte[] block = cipherBlock(data, i*8, true);
            System.arraycopy(block, 0, result, i*8, 8);
        }
        return result;
    }

    // Drops menu entry 9 when the network is off and entry 10 when extras are off
    public static void filterMenuItems() {
        short[] items;
        int length = PinballCanvas.menus[0].length;
        int k = 0;

        if(!networkEnabled)
            length--;

        if(!xtraEnabled)
            length--;

        items = new short[length];

        // The length computed above counts on entries 9 and 10 each appearing once, so filtered
        // items fill the new array exactly, keeping the remaining entries in their original order.
        for(int i = 0; i < PinballCanvas.menus[0].length; i++) {
            if(!networkEnabled && PinballCanvas.menus[0][i] == 9) continue;
            if(!xtraEnabled && PinballCanvas.menus[0][i] == 10) continue;

            items[k] = PinballCanvas.menus[0][i];
            k++;
        }

        PinballCanvas.menus[0] = items;
    }
}
