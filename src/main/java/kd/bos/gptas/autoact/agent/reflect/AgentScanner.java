/*
 * Finds agent interfaces by listing class files under kd/bos/gptas/ in every directory and jar
 * that the class loader returns for that path. Names are collected sorted and without duplicates,
 * loaded without initialization, and kept only if they are interfaces annotated with @Agent. That
 * class list is computed once and cached. scanDefault reloads each definition on every call and
 * keeps the first agent for each name, and getAgentReflectInfo searches that list before trying
 * the name as a class name.
 */
package kd.bos.gptas.autoact.agent.reflect;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import kd.bos.gptas.autoact.agent.AgentDefinition;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.log.Logable;

/**
 * Finds the project's @Agent interfaces under package kd.bos.gptas, in directories and jars on the
 * classpath (scanned once), in class name order; a name taken by an earlier interface is skipped with a warning.
 */
public final class AgentScanner implements Logable {
	private static final String ROOT = "kd/bos/gptas/";
	/**
	 * No lock guards this field: concurrent first calls may each scan, and whichever list is
	 * written last is kept. volatile makes the finished list visible to other threads.
	 */
	private static volatile List<Class<?>> agentClasses;

	private AgentScanner() {
	}

	/** Every agent with its definition (loaded anew on each call); agents whose definition fails to load are skipped. */
	public static List<AgentReflectInfo> scanDefault() {
		List<AgentReflectInfo> infos = new ArrayList<>();
		// The first agent in class-name order keeps a name. If kd.bos.gptas.a.Z and
		// kd.bos.gptas.b.A are both named "X", a.Z is kept because its class name sorts first.
		Set<String> names = new HashSet<>();
		for (Class<?> cls : agentClasses()) {
			try {
				AgentReflectInfo info = new AgentReflectInfo(cls, AgentDefinition.load(cls, null));
				if (names.add(info.getName())) {
					infos.add(info);
				} else {
					logger.warn("agent {} skipped: name {} is taken", cls.getName(), info.getName());
				}
			} catch (RuntimeException e) {
				logger.warn("agent {} skipped: {}", cls.getName(), e.toString());
			}
		}
		return infos;
	}

	/** The agent scanDefault lists under this name, else the @Agent interface of this class name. */
	public static AgentReflectInfo getAgentReflectInfo(String name) {
		// Every lookup rescans and reloads all definitions.
		for (AgentReflectInfo info : scanDefault()) {
			if (info.getName().equals(name)) {
				return info;
			}
		}
		try {
			// Loaded without initializing the class, so static initializers do not run just to
			// check it.
			Class<?> cls = Class.forName(name, false, AgentScanner.class.getClassLoader());
			if (cls.isInterface() && cls.isAnnotationPresent(Agent.class)) {
				return new AgentReflectInfo(cls, AgentDefinition.load(cls, null));
			}
		} catch (ClassNotFoundException | RuntimeException | LinkageError e) {
			logger.debug("{} is not an agent class: {}", name, e.toString());
		}
		throw new ChatException("Agent not found: " + name);
	}

	private static List<Class<?>> agentClasses() {
		List<Class<?>> found = agentClasses;
		if (found == null) {
			ClassLoader loader = AgentScanner.class.getClassLoader();
			// Sorted and without duplicates, which fixes the order scanDefault relies on and
			// merges classes found under more than one root.
			Set<String> classNames = new TreeSet<>();
			try {
				Enumeration<URL> urls = loader.getResources(ROOT);
				while (urls.hasMoreElements()) {
					collect(urls.nextElement(), classNames);
				}
			} catch (IOException e) {
				// After a failed resource lookup the list stays empty, and that empty list is
				// cached like any other.
				logger.warn("agent scan failed: {}", e.toString());
			}
			found = new ArrayList<>();
			for (String className : classNames) {
				try {
					Class<?> cls = Class.forName(className, false, loader);
					if (cls.isInterface() && cls.isAnnotationPresent(Agent.class)) {
						found.add(cls);
					}
				} catch (ClassNotFoundException | LinkageError e) {
					logger.debug("agent scan: {} not loaded: {}", className, e.toString());
				}
			}
			agentClasses = found;
		}
		return found;
	}

	private static void collect(URL url, Set<String> classNames) {
		try {
			if ("file".equals(url.getProtocol())) {
				Path dir = Paths.get(url.toURI());
				try (Stream<Path> files = Files.walk(dir)) {
					files.forEach(p -> {
						// Separators are made "/" so that, with ROOT in front, the path matches
						// the jar entry form.
						String rel = dir.relativize(p).toString().replace('\\', '/');
						if (rel.endsWith(".class")) {
							// For example, "kd/bos/gptas/x/A.class" becomes "kd.bos.gptas.x.A",
							// and a nested "Outer$Inner.class" keeps its '$', which Class.forName
							// accepts.
							classNames.add(className(ROOT + rel));
						}
					});
				}
			} else if ("jar".equals(url.getProtocol())) {
				JarURLConnection conn = (JarURLConnection) url.openConnection();
				// Caching is turned off so the JarFile opened here is a fresh one, and closing it
				// does not affect a shared cached copy.
				conn.setUseCaches(false);
				try (JarFile jar = conn.getJarFile()) {
					for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
						String entry = e.nextElement().getName();
						// The whole jar is enumerated, so entries outside ROOT are filtered out
						// here.
						if (entry.startsWith(ROOT) && entry.endsWith(".class")) {
							classNames.add(className(entry));
						}
					}
				}
			}
		} catch (IOException | URISyntaxException | RuntimeException e) {
			// A failure on one URL only skips that URL; the scan goes on with the rest.
			logger.warn("agent scan of {} failed: {}", url, e.toString());
		}
	}

	private static String className(String path) {
		return path.substring(0, path.length() - ".class".length()).replace('/', '.');
	}
}
