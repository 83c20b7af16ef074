/*
 * Walks the folder of compiled classes that holds PluginMain, loads and initialises every class in
 * it, and checks that each static final String[] field of each class holds only null entries.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

// The string tables are blank: every class must still load, with its entries absent.
class ClassLoadTest extends ServerTestBase {

	@Test
	void everyClassLoadsWithItsHiddenStringsAbsent() throws Exception {
		// The code source location of PluginMain is the root of the class folder, so each path
		// relative to it maps to a class name.
		Path root = new File(PluginMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
		List<String> names;
		try (Stream<Path> files = Files.walk(root)) {
			// Strips ".class" (6 characters) and turns path separators into dots. Nested classes
			// keep their "$" names, which Class.forName accepts.
			names = files.map(p -> root.relativize(p).toString()).filter(n -> n.endsWith(".class"))
					.map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.')).collect(Collectors.toList());
		}
		// Guards against walking the wrong folder and passing with nothing checked.
		assertTrue(names.size() > 150);
		for (String name : names) {
			// Passing true runs the static initialisers, so a class whose tables fail to build
			// fails the test here.
			Class<?> c = Class.forName(name, true, PluginMain.class.getClassLoader());
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == String[].class && Modifier.isFinal(f.getModifiers())) {
					// Needed to read private fields.
					f.setAccessible(true);
					String[] table = (String[]) f.get(null);
					for (String entry : table) {
						assertNull(entry, name + "." + f.getName());
					}
				}
			}
		}
	}
}
