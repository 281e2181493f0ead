/*
 * Maps part files of an upload stored in HDFS to transfer parts, and maps them back. A part file
 * is named from the transfer id, with colons turned into underscores, then an underscore, then the
 * part index padded with zeros to six digits. withStatus reads the index back from the text after
 * the last underscore, so the naming and the parsing must stay in step. Each part keeps the
 * FileStatus it was built from, and the array helpers use it to recover statuses or paths.
 */
package solrafen.clouds.hadoop.model;

import solrafen.frameworks.transfer.TransferPart;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class HdfsTransferPart extends TransferPart {
    public static final int HDFS_BLOCK_ID_LENGTH = 6;
    public static final char PART_NAME_SEPARATOR_CHAR = '_';
    public static final String PART_NAME_SEPARATOR = PART_NAME_SEPARATOR_CHAR + "";
    private final FileStatus mStat;

    /**
     * Pads on the left with zeros to six characters, so 42 becomes "000042". An index that already
     * has six or more digits, such as 1234567, is kept as it is and not cut.
     */
    static String toBlockId (int pBlockId) {
        StringBuilder result = new StringBuilder(pBlockId + "");

        while (result.length() < HDFS_BLOCK_ID_LENGTH) {
            result.insert(0, '0');
        }

        return result.toString();
    }

    /**
     * The text is trimmed, and leading zeros parse away, so "000042" gives 42. Text that is not a
     * whole number throws NumberFormatException.
     */
    static int fromBlockId (String pBlockId) {
        if (pBlockId == null) {
            throw new NullPointerException("Null block id is not allowed.");
        }

        return Integer.parseInt(pBlockId.trim());
    }

    /**
     * For id "up:7" and index 3 this gives "up_7_000003". A null id gives only "000003".
     */
    public static String toTransferPartName (String pTransferId, int pPartIndex) {
        String id = "";
        if (pTransferId != null) {
            id = pTransferId.replace(':', PART_NAME_SEPARATOR_CHAR) + PART_NAME_SEPARATOR;
        }
        return id + toBlockId(pPartIndex);
    }

    static String[] parsePartName (String pName) {
        // split takes the separator as a regular expression, and an underscore has no special
        // meaning there, so it splits on the literal character.
        return pName.split(PART_NAME_SEPARATOR);
    }

    public static HdfsTransferPart withStatus (FileStatus pStat) {
        String name = pStat.getPath().getName();
        String[] pieces = parsePartName(name);
        // The index is always the last piece, because the id part can hold underscores of its own.
        int index = fromBlockId(pieces[pieces.length - 1]);
        HdfsTransferPart result = new HdfsTransferPart(index, pStat.getLen(), name, pStat);
        result.setLastModified(pStat.getModificationTime());

        return result;
    }

    /**
     * Like the other array helpers, this returns null rather than an empty array when given null
     * or an empty array.
     */
    public static HdfsTransferPart[] toParts (FileStatus[] pStats) {
        if ((pStats == null) || (pStats.length == 0)) {
            return null;
        }

        HdfsTransferPart[] result = new HdfsTransferPart[pStats.length];
        for (int i = 0; i < pStats.length; i++) {
            result[i] = withStatus(pStats[i]);
        }

        return result;
    }

    public static FileStatus[] toFileStatus (HdfsTransferPart[] pParts) {
        if ((pParts == null) || (pParts.length == 0)) {
            return null;
        }

        FileStatus[] result = new FileStatus[pParts.length];
        for (int i = 0; i < pParts.length; i++) {
            result[i] = pParts[i].getFileStatus();
        }

        return result;
    }

    public static Path toFilePath (HdfsTransferPart pPart) {
        return pPart.getFileStatus().getPath();
    }

    public static Path[] toFilePath (TransferPart[] pParts) {
        if ((pParts == null) || (pParts.length == 0)) {
            return null;
        }

        Path[] result = new Path[pParts.length];
        for (int i = 0; i < pParts.length; i++) {
            // Every element must really be an HdfsTransferPart, or the cast throws
            // ClassCastException.
            result[i] = toFilePath((HdfsTransferPart) pParts[i]);
        }

        return result;
    }

    HdfsTransferPart (int pPartIndex, long pLength, String pName, FileStatus pStat) {
        super(pPartIndex, pLength, pName);
        mStat = pStat;
    }

    public FileStatus getFileStatus () {
        return mStat;
    }

    @Override
    public String toString () {
        return super.toString() + ", status [" + mStat + "]";
    }
}
