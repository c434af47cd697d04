/*
 * Parses a bookinfo.xml byte array into one BookInfo per book element, using a DOM parse of the
 * whole input and XPath lookups relative to each book node. parse drives the loop and fills the
 * public fields one by one. text finds a named child and trims its content, and number builds on
 * text to give an int with a per-field default. A BookInfo carries null for each text child its
 * book lacks.
 */
package com.valrovo.reader.engine.book;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * One book of a book archive's bookinfo.xml, holding the values BookEntry's text constructor
 * takes: each &lt;book&gt; element has title, author, year, book_number, subject, subject_1,
 * subject_2, description, version, lang and build_version children.
 */
public final class BookInfo {
    public String title;
    public String author;
    public String year;
    public int bookNumber;
    public int subject1;
    public int subject2;
    public int subject3;
    public String description;
    public String version;
    public String lang;
    public int buildVersion;

    /**
     * The pattern "//book" matches book elements at any depth, not only under the root. Input with
     * no book element gives an empty list, and parse failures leave through the declared
     * exceptions.
     */
    public static ArrayList<BookInfo> parse(byte[] xml) throws IOException, XPathExpressionException, ParserConfigurationException, SAXException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        XPath xPath = XPathFactory.newInstance().newXPath();
        NodeList books = (NodeList) xPath.evaluate("//book", document, XPathConstants.NODESET);
        ArrayList<BookInfo> list = new ArrayList<>();
        for (int i = 0; i < books.getLength(); i++) {
            Node book = books.item(i);
            BookInfo info = new BookInfo();
            info.title = text(xPath, book, "title");
            info.author = text(xPath, book, "author");
            info.year = text(xPath, book, "year");
            // A missing or empty number defaults to 0 for book_number and build_version and to -1
            // for the three subjects. The names shift by one: subject fills subject1, subject_1
            // fills subject2 and subject_2 fills subject3, so an empty subject_1 gives subject2 =
            // -1.
            info.bookNumber = number(xPath, book, "book_number", 0);
            info.subject1 = number(xPath, book, "subject", -1);
            info.subject2 = number(xPath, book, "subject_1", -1);
            info.subject3 = number(xPath, book, "subject_2", -1);
            info.description = text(xPath, book, "description");
            info.version = text(xPath, book, "version");
            info.lang = text(xPath, book, "lang");
            info.buildVersion = number(xPath, book, "build_version", 0);
            list.add(info);
        }
        return list;
    }

    // A missing element gives null, so BookEntry's text constructor applies its own defaults.
    private static String text(XPath xPath, Node book, String name) throws XPathExpressionException {
        // The relative path searches only this book's children; with several children of the same
        // name, the first in document order is taken.
        Node node = (Node) xPath.evaluate(name, book, XPathConstants.NODE);
        return node == null ? null : node.getTextContent().trim();
    }

    private static int number(XPath xPath, Node book, String name, int missing) throws XPathExpressionException {
        String value = text(xPath, book, name);
        // Whitespace-only content is trimmed to "" by text and counts as missing, while a value
        // such as "12a" throws NumberFormatException out of parse.
        return value == null || value.isEmpty() ? missing : Integer.parseInt(value);
    }
}
