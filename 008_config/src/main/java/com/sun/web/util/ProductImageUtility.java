package com.sun.web.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Renders the product name images of an application's masthead and version page from the
 * primaryProductName, secondaryProductName and versionProductName elements of its app.xml, and
 * records them in the ProductName.properties file (keys type.uri, type.height, type.width) that
 * the console reads from the application's /com_sun_web_ui/images folder.
 */
public class ProductImageUtility {

    private static final String[] TYPES = {"primary", "secondary", "version"};
    private static final String IMAGE_URI = "/com_sun_web_ui/images/";
    private static final String PRODNAME_FILE = "ProductName.properties";

    private String fontName = "SansSerif";

    /**
     * @param consoleHome the console installation directory
     * @param fontName the font to draw with; null for the default sans-serif font
     */
    public ProductImageUtility(String consoleHome, String fontName) {
        if (fontName != null) {
            this.fontName = fontName;
        }
    }

    /**
     * Creates the images of one type ("primary", "secondary", "version") or of "all" types.
     *
     * @param type the image type or "all"
     * @param appXml the application's app.xml
     * @param iconPath the folder receiving the images and ProductName.properties
     * @throws Exception if app.xml cannot be read, names none of the products, or an image or
     *         the properties cannot be written
     */
    public void createImagesFromAppxml(String type, String appXml, String iconPath)
            throws Exception {
        System.setProperty("java.awt.headless", "true");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new File(appXml));
        File dir = new File(iconPath);
        dir.mkdirs();
        File propFile = new File(dir, PRODNAME_FILE);
        Properties props = new Properties();
        if (propFile.exists()) {
            FileInputStream in = new FileInputStream(propFile);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        }
        int count = 0;
        for (int i = 0; i < TYPES.length; i++) {
            String t = TYPES[i];
            if (!type.equals("all") && !type.equals(t)) {
                continue;
            }
            NodeList nl = doc.getElementsByTagName(t + "ProductName");
            String text = (nl.getLength() > 0) ? nl.item(0).getTextContent().trim() : "";
            if (text.length() == 0) {
                continue;
            }
            // The masthead shows 40 pixel high names, the version page 35.
            int height = t.equals("version") ? 35 : 40;
            String file = t + "ProductName.png";
            int width = drawText(text, height, new File(dir, file));
            props.setProperty(t + ".uri", IMAGE_URI + file);
            props.setProperty(t + ".height", Integer.toString(height));
            props.setProperty(t + ".width", Integer.toString(width));
            count++;
        }
        if (count == 0) {
            throw new Exception("no " + type + " product name in " + appXml);
        }
        FileOutputStream out = new FileOutputStream(propFile);
        try {
            props.store(out, "product name images");
        } finally {
            out.close();
        }
    }

    // draws text in white on a transparent image and returns its width
    private int drawText(String text, int height, File out) throws Exception {
        Font font = new Font(fontName, Font.BOLD, height * 3 / 5);
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = g.getFontMetrics(font);
        int width = fm.stringWidth(text) + 10;
        g.dispose();
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.drawString(text, 5, (height + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
        if (!ImageIO.write(img, "png", out)) {
            throw new Exception("cannot write " + out);
        }
        return width;
    }
}
