package com.sun.web.console.config;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

/** Properties file holding multiple sets of named properties. The file
 * format is a variation of the Properties format: every property belongs
 * to a block whose name is declared in an encapsulated line (i.e.
 * "[block_name]"). All the properties and comments between two
 * encapsulated block names belong to that block.
 * <p>
 * The following is an example of a file read or written by this class:
 * <pre>
 * [Parent]
 * name=The parent block with children
 * # 1st child
 * [Parent.Child-1]
 * name=A child block
 * [Parent.Child-2]
 * name=Another child block
 * </pre>
 */
public class SectionedProperties extends TreeMap {

    /**
     * Serialization identity for this TreeMap subclass. Changing it makes previously serialized
     * instances unreadable.
     */
    static final long serialVersionUID = -200555434270383795L;

    /** Return the block with a given name.
     *
     * @param blockName Name of the block requested
     * @return The Properties object containing properties of the
     * block named <i>blockName</i>.
     */
    public Properties getBlock(String blockName) {
        // Block names are the map keys. Since this is a TreeMap, they must be mutually comparable,
        // and in practice they are Strings. A value that is not a Properties object reads as a
        // missing block.
        Object   value = this.get(blockName);
        if (value instanceof Properties)
            return (Properties)value;
        else
            return null;
    }


    /** Add a block of properties with a given name.
     *
     * @param blockName Name of the block to be added
     * @param block Properties contained in the block to be added
     * @return The older block replaced by this one, if present,
     *    or null if this is the first block with such a name
     */
    public Properties setBlock(String blockName, Properties block) {
        // Returns null both when the name was absent and when it held something other than a
        // Properties object.
        Object   value = this.put(blockName, block);
        if (value instanceof Properties)
            return (Properties)value;
        else
            return null;
    }


    /** Remove the block with a given name. if the property is not present,
     * this method will quietly ignore the erroneous call.
     *
     * @param blockName The name of the block to be removed
     */
    public void removeBlock(String blockName) {
        // TreeMap.remove throws on a null key, and that exception is swallowed here, so a null
        // name is a no-op.
        try {
            this.remove(blockName);
        } catch (Exception exception) {}
    }


    /** Return the property with a given name, in a given section.
     *
     * @param blockName Name of the section containing the requested property
     * @param propertyName Name of the property requested
     */
    public String getProperty(String blockName, String propertyName) {
        Properties   section = this.getBlock(blockName);
        if (section != null)
            return section.getProperty(propertyName);
        else
            return null;
    }


    /** Set the value of a given property, in a given section. The block
     * may or may not be present: if not, it will be created.
     *
     * @param blockName Name of the section containing the requested property
     * @param propertyName Name of the property requested
     * @param value Value of the property
     */
    public Object setProperty(String blockName, String propertyName, String value) {
        // A name mapped to a non-Properties value counts as absent here and is overwritten with a
        // new block.
        Properties   section = this.getBlock(blockName);
        if (section != null) {
            // The section already existed. Add or set the property.
            return section.setProperty(propertyName, value);
        } else {
            // Create a new block
            section = new Properties();
            section.setProperty(propertyName, value);
            // For a new block, this returns whatever the map held under blockName, which is null
            // when the name was absent.
            return this.put(blockName, section);
        }
    }


    /** Return an iterator over the list of Property blocks that this object
     * holds.
     */
    public Iterator blockNames() {
        // TreeMap keeps keys sorted, so blocks come back in name order, for example "Parent"
        // before "Parent.Child-1".
        return this.keySet().iterator();
    }


    /** Return an iterator over the names of the properties of a given
     * block.
     *
     * @param blockName Name of the block which the returned list of
     * property names will be from.
     *
     * @return A list of property names from the section with name
     * <i>blockName</i>, or null if there is no such section.
     */
    public Iterator propertyNames(String blockName) {
        Properties   section = this.getBlock(blockName);
        if (section != null)
            return section.keySet().iterator();
        else
            return null;
    }

    /** Creates a new instance of a SectionedProperties object whose blocks
     * names start with a given prefix. The set of properties is not
     * duplicated, but just pointed as blocks of the original SectionedProperties
     * object.
     */
    public SectionedProperties select(String prefix) {
        // The subset shares the Properties objects, so editing a property through either object
        // shows in both. Adding or removing blocks in the subset does not touch this object. A
        // null prefix yields an empty subset.
        SectionedProperties   subset = new SectionedProperties();
        // Copy the blocks whose names start with the prefix.
        if (prefix != null) {
            Iterator   blocks = this.blockNames();
            while (blocks.hasNext()) {
                String         blockName = (String)blocks.next();
                Properties   block = this.getBlock(blockName);
                if (block != null)
                    if (blockName.startsWith(prefix))
                        subset.setBlock(blockName, block);
            }
        }
        // Return the new object, sub-set of this one.
        return subset;
    }


    //------------------------------------------------------------
    // LOADING OF THE PROPERTIES
    //------------------------------------------------------------


    /** Read a set of properties from a byte-based input steam, and add
     * them to the list of blocks that this object maintains. The
     * blocks are recognized based on their string identifier, enclosed
     * between brackets (i.e. "[blockname]"). A block cannot be nested
     * in another block, and works as a namespace prefix for all the
     * properties it defines.
     */
    public void load(InputStream in) throws IOException {
        // Load the key-value pairs contained in this instance of Properties.
        byte[]   bytes = in.readAllBytes();
        // The content is scanned in place, and comment bytes are overwritten with line ends before
        // each block is parsed.

        // Read the block names, and extract the info relative to each one.
        int   start = 0;
        Object[]   blockInfo = null;
        // Text before the first block tag belongs to no block and is dropped.
        while ((blockInfo = this.findNextBlock(bytes, start)) != null) {
            String         blockName = (String)blockInfo[0];
            int            contentStart = ((Integer)blockInfo[1]).intValue();
            int            next = ((Integer)blockInfo[2]).intValue();
            // A block name seen twice merges into one block, and keys repeated later override
            // earlier ones.
            Properties   section = this.getBlock(blockName);
            if (section == null) {
                // The section was not already in the list. Create a
                // new one for it.
                section = new Properties();
            }
            // Create a block in the list.
            section.load(new ByteArrayInputStream(bytes, contentStart,
                                                  next-contentStart));
            // Needed only for a new section. An existing one is already in the map and was filled
            // in place.
            this.setBlock(blockName, section);
            start = next;
        }
    }


    // Return the name of the next block, the offset of its content and
    // the offset of the block following it, or null if there is none.
    protected Object[] findNextBlock(byte[] content, int start) {
        // Return the next block name begin tag, or -1 if none found.
        int   startTag = this.findNextBlockTagOffset(content, start);
        // No further tag means all blocks have been read.
        if (startTag == -1)
            return null;

        // Find the end of the block name tag and extract the block name.
        int   nameStart = startTag + 1;
        // The scan cannot run off the line, because a tag offset is only returned once a ']' was
        // found on that line.
        int   nameEnd = nameStart;
        while (content[nameEnd] != ']')
            nameEnd++;
        // Find the position of the next begin token.
        int   tagStart = this.findNextBlockTagOffset(content, nameEnd);
        if (tagStart == -1)
            tagStart = content.length;

        // Create a string that represents the block name.
        String   blockName = new String(content, nameStart, nameEnd-nameStart);

        Object[]    retValues = new Object[3];
        retValues[0] = blockName;
        // The content starts right after ']', so anything on the tag line itself is parsed as part
        // of the block. For "[A]\nx=1\n[B]", the content is bytes 3 to 8, which is "\nx=1\n".
        retValues[1] = new Integer(nameEnd+1);
        // The last block runs to the end of the buffer.
        retValues[2] = new Integer(tagStart);

        return retValues;
    }


    // Start searching from a start position in the array of byte, and
    // change any comment to line ends. Return the offset of the next
    // block begin.
    protected int findNextBlockTagOffset(byte[] content, int start) {

        // End of input is detected by indexing past the array, not by bounds checks. Any of the
        // inner scans may throw.
        try {
            int   offset = start;
            while (offset < content.length) {
                // Any '#' on a non-tag line blanks the rest of that line, unless it is escaped with
                // a backslash as store writes it.
                if (content[offset] != '[') {
                    // If this is not a block start tag, skip the rest of
                    // this file line.
                    while (content[offset] != '\n') {
                        // Search for the begin of a comment. When found,
                        // change all its characters to line ends.
                        if ((content[offset] == '#') &&
                            ((offset == 0) || (content[offset-1] != '\\'))) {
                            // First mark the end of the previous line.
                            if ((offset > 0) && (content[offset-1] == ' '))
                                content[offset-1] = '\n';
                            // Then change the contents of this line.
                            for ( ; content[offset] != '\n'; offset++)
                                content[offset] = '\n';
                            // offset now sits on the '\n', so the loop test ends the line.
                            continue;
                        }
                        offset++;
                    }
                    offset++;
                }
                // Skip the blanks at the start of the line.
                for ( ; (content[offset] == ' ') || (content[offset] == '\t');
                      offset++) {}
                // If we stopped on an '[', this may be a block name tag
                // (lines with brackets that are not block names happen
                // when a prop is serialized).
                if (content[offset] == '[') {
                    // Remember the position of the begin bracket.
                    int   tagStart = offset;
                    // Scan forward to its end or to the end of the line.
                    for (offset++; ((content[offset] != ']') &&
                                    (content[offset] != '\n'));
                         offset++) {}
                    // A '[' with no ']' before the line end is ordinary text, and scanning goes on
                    // from the following line.
                    if (content[offset] == ']')
                        // Found the end of a block name tag before the end
                        // of the line. We can safely assume this is a block
                        // tag.
                        return tagStart;
                }
            }
        } catch (ArrayIndexOutOfBoundsException exception) {
            // Reached end of file. Just fall in the following conditional.
        }
        // Have not found any more blocks. let the caller know this.
        return -1;
    }


    //------------------------------------------------------------
    // SAVING OF THE PROPERTIES
    //------------------------------------------------------------

    /**
     * Writes all the blocks of this object to the output stream in a
     * format suitable for loading with the <code>load</code> method.
     * The output starts with the header, if any, and the current date
     * as comment lines.
     *
     * @param   out      an output stream.
     * @param   header   a description of the property list.
     * @exception  IOException  if an error occurred when writing to the
     *             output stream.
     */
    public void store(OutputStream out, String header)
         throws IOException
    {
        BufferedWriter   awriter;
        // Written in ISO-8859-1. saveConvert escapes characters above 127, so the output stays
        // within that charset.
        awriter = new BufferedWriter(new OutputStreamWriter(out, "8859_1"));
        if (header != null)
            this.writeln(awriter, "# " + header);
        this.writeln(awriter, "# " +  new Date().toString());
        // Blocks are written in sorted name order, the order in which the TreeMap keeps its keys.
        for (Iterator i = this.keySet().iterator(); i.hasNext(); ) {
            String key = (String)i.next();
            Properties   block = this.getBlock(key);
            // Non-Properties values are skipped, but a blank separator line is still written after
            // them.
            if (block != null)
                this.writeBlock(awriter, key, block);
            if (i.hasNext())
                // Leave a space after the block, but not after the
                // last one.
                this.writeln(awriter, "");
        }
        awriter.flush();
    }


    /**
     * Write the block name and then the set of properties associated
     * to it to the stream.
     *
     * @param bufferedWriter The writer used to dump the block data.
     * @param blockName The block name.
     * @param properties The block properties.
     */
    static protected void writeBlock(BufferedWriter bufferedWriter, String blockName, Properties properties) throws IOException {
        // Write the block name.
        writeln(bufferedWriter, '[' + blockName +']');

        // Properties key order is unspecified, so property order within a block can differ between
        // saves. Keys and values must be Strings, or the casts fail.
        for (Enumeration e = properties.keys() ; e.hasMoreElements() ;) {
            String   key = (String)e.nextElement();
            String   value = (String)properties.get(key);
            // The block name on the tag line is not escaped. Only keys and values go through
            // saveConvert.
            key = saveConvert(key);
            value = saveConvert(value);
            writeln(bufferedWriter, key + "=" + value);
        }
    }


    /**
     * newLine uses the platform line separator.
     */
    static protected void writeln(BufferedWriter bw, String s) throws IOException {
        bw.write(s);
        bw.newLine();
    }


    /**
     * Converts uncompatible characters to Unicode escapes.
     */
    static protected String saveConvert(String theString) {
    int len = theString.length();
    StringBuffer outBuffer = new StringBuffer(2*len);

    for(int x=0; x<len; ) {
        char aChar = theString.charAt(x++);
        switch(aChar) {
        case '\\':outBuffer.append('\\'); outBuffer.append('\\');
             continue;
        case '\n':outBuffer.append('\\'); outBuffer.append('n');
             continue;
        case '\r':outBuffer.append('\\'); outBuffer.append('r');
             continue;
        case '\t':outBuffer.append('\\'); outBuffer.append('t');
             continue;
        case '\f':outBuffer.append('\\'); outBuffer.append('f');
             continue;
        default:
            if ((aChar < 20) || (aChar > 127)) {
                    outBuffer.append('\\');
                    outBuffer.append('u');
                    outBuffer.append(toHex((aChar >> 12) & 0xF));
                    outBuffer.append(toHex((aChar >>  8) & 0xF));
                    outBuffer.append(toHex((aChar >>  4) & 0xF));
                    outBuffer.append(toHex((aChar >>  0) & 0xF));
            } else {
                // '\t', '\r', '\n' and '\f' never reach this check, because the switch handles
                // them first.
                if (specialSaveChars.indexOf(aChar) != -1)
                outBuffer.append('\\');
                    // Always appended. The if above governs only the preceding backslash.
                    outBuffer.append(aChar);
            }
        }
    }
    return outBuffer.toString();
    }


    /**
     * Characters that are escaped with a backslash when saved.
     */
    static protected final String specialSaveChars = "=: \t\r\n\f#!";

    /**
     * Convert a nibble to a hex character
     * @param   nibble  the nibble to convert.
     */
    static protected char toHex(int nibble) {
        // The mask keeps the index within 0 to 15, whatever the argument.
        return hexDigit[(nibble & 0xF)];
    }

    /** A table of hex digits */
    static protected final char[] hexDigit = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
}
