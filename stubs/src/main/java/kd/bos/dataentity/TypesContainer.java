// Stand-in: the platform's registry of types by name: the class loaded by its name.
package kd.bos.dataentity;

public final class TypesContainer {
	private TypesContainer() {
	}

	public static Class<?> getOrRegister(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no type " + name, e);
		}
	}
}
