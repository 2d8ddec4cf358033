package com.jalvelio.common.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML text into DOM elements and renders them back, and finds nodes in property-list style
 * documents. Parse and render failures are thrown as unchecked exceptions whose cause is the
 * parser's exception (a SAXException for malformed text).
 */
@Component
public class XmlParserUtils {

    /**
     * Parses the text and returns its document element. A DOCTYPE is allowed (property lists carry
     * one), but external DTDs and entities are never loaded.
     */
    public Element parseXml(String xml) {
        try {
            // The factory and builder are created on every call because a DocumentBuilder must not
            // be shared between threads.
            DocumentBuilder builder = createDocumentBuilderFactory().newDocumentBuilder();
            // Nothing is fetched for a DOCTYPE's system id: it resolves to an empty document.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // The text is already characters, so any encoding named in its XML declaration is not
            // used for decoding.
            return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (SAXException e) {
            throw new IllegalArgumentException("could not parse XML: " + e.getMessage(), e);
        } catch (ParserConfigurationException | IOException e) {
            throw new IllegalStateException("could not parse XML", e);
        }
    }

    /**
     * Renders the element and everything below it, without an XML declaration, so the text can be
     * handed on as a string whatever encoding it is later stored in.
     */
    public String renderXml(Element element) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // An empty string allows no protocol, so external DTDs and stylesheets cannot be
            // fetched while rendering.
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException("could not render XML", e);
        }
    }

    /**
     * The first direct child element with the given name.
     */
    public Optional<Node> getChildNode(Node parent, String nodeName) {
        NodeList children = parent.getChildNodes();
        // Child nodes include whitespace text and comments, which is why the node type is checked.
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            // Names are compared exactly and case-sensitively, including any prefix, because the
            // parser is not namespace-aware.
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(nodeName)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    /**
     * In a property-list dict, finds the {@code <key>} element whose text is keyName and returns the
     * element that follows it when that is an {@code <array>}.
     */
    public Optional<Node> getArrayAfterKey(Node dictNode, String keyName) {
        NodeList children = dictNode.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            // keyName must not be null, and the key's text is trimmed, so "<key> a </key>" matches
            // "a".
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && child.getNodeName().equals("key")
                    && keyName.equals(child.getTextContent().trim())) {
                // Only the first matching key counts: if the element after it is not an array the
                // result is empty, even when a later key has the same name.
                return nextElement(child).filter(value -> value.getNodeName().equals("array"));
            }
        }
        return Optional.empty();
    }

    private static Optional<Node> nextElement(Node node) {
        Node sibling = node.getNextSibling();
        // Skips whitespace and comments between a key and its value.
        while (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE) {
            sibling = sibling.getNextSibling();
        }
        return Optional.ofNullable(sibling);
    }

    private static DocumentBuilderFactory createDocumentBuilderFactory() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // setFeature throws ParserConfigurationException for a feature the parser does not
        // support, and parseXml turns that into IllegalStateException.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // XInclude and entity expansion stay off, so the parsed tree holds only what the text
        // itself contains.
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory;
    }
}
