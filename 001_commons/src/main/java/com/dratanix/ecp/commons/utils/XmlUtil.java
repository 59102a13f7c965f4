/*
 * Parses an XML stream with DocumentBuilder and folds the root element's child elements into
 * nested, insertion-ordered maps keyed by tag name. The root's own name, all attributes and any
 * text lying beside child elements are dropped. For example, <r><a>1</a><a>2</a><b><c> x
 * </c></b></r> becomes {a=[1, 2], b={c=x}}.
 */
package com.dratanix.ecp.commons.utils;

import com.dratanix.ecp.commons.helper.Errors;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML转Map：有子元素的元素为Map，同名重复元素为List，纯文本元素为去空白的文本
 */
public final class XmlUtil {

    /**
     * 根元素的子元素转为Map
     */
    public static Map<String, Object> toMap(InputStream in) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 不解析DTD及外部实体
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Any parse or configuration failure, including a document that contains a DOCTYPE,
            // ends in E109; the stream is not closed here, so the caller still owns it.
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            return toMap(root);
        } catch (Exception ex) {
            throw Errors.clone(Errors.E109, ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Element parent) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) node;
            // An element with any child element becomes a map and its own text is lost; otherwise
            // its text is trimmed, so an empty element gives "".
            Object value = hasChildElement(e) ? toMap(e) : e.getTextContent().trim();
            // Up to this point values are only Strings or Maps, so finding a List means one
            // already built here for a repeated tag: the first occurrence stores the value, the
            // second wraps both values in a list, and the third and later ones append to it.
            Object exist = map.get(e.getTagName());
            if (exist == null) {
                map.put(e.getTagName(), value);
            } else if (exist instanceof List) {
                ((List<Object>) exist).add(value);
            } else {
                List<Object> list = new ArrayList<Object>();
                list.add(exist);
                list.add(value);
                map.put(e.getTagName(), list);
            }
        }
        return map;
    }

    private static boolean hasChildElement(Element e) {
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    private XmlUtil() {
    }
}
