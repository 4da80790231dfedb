package kd.bos.gptas.autoact.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Gives implementers (and their nested classes) the framework's logger. */
public interface Logable {
	/**
	 * Interface fields are static and final, so every implementer shares this one logger.
	 */
	Logger logger = LoggerFactory.getLogger("kd.bos.gptas.autoact");
}
