/*
 * 替身(stand-in)：代替IPU公共库的XML读取类，用dom4j解析。
 * 元素E转为map：E_attr为E的属性(名->值)，E为其子元素按同样规则转成的map列表。
 */
package com.ai.ipu.common.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Dom4jHelper {
	private Element root;

	public Dom4jHelper(InputStream in) throws Exception {
		root = new SAXReader().read(in).getRootElement();
	}

	public HashMap<String, Object> getAll() {
		return toMap(root);
	}

	private static HashMap<String, Object> toMap(Element element) {
		Map<String, String> attrs = new HashMap<String, String>();
		for (Attribute attr : element.attributes()) {
			attrs.put(attr.getName(), attr.getValue());
		}
		List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
		for (Element child : element.elements()) {
			children.add(toMap(child));
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(element.getName() + "_attr", attrs);
		map.put(element.getName(), children);
		return map;
	}
}
