/*
 * Looks up one top-level key in application.yml on the classpath, parsing the whole file again on
 * each call.
 */
package com.bellerex.util.yaml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * 读取类路径下 application.yml 的配置项
 */
public class YamlUtil {
	private YamlUtil() {
		throw new IllegalAccessError("Utility class");
	}

	/**
	 * @param key 顶层配置项名
	 * @return 配置值，文件或配置项不存在时返回 null
	 */
	public static String getValue(String key) {
		// Loads through this class's own loader from the classpath root; try-with-resources closes
		// the stream.
		try (InputStream in = YamlUtil.class.getClassLoader().getResourceAsStream("application.yml")) {
			if (in == null) {
				return null;
			}
			// An empty file loads as null, which is handled next; a file whose root is not a
			// mapping fails here with ClassCastException.
			Map<String, Object> yml = new Yaml().load(in);
			Object value = yml == null ? null : yml.get(key);
			// A nested section comes back as its map's toString, for example {permit-all=[...]},
			// not as YAML.
			return value == null ? null : value.toString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
