/*
 * Empty base type that all four file parsers extend; it adds nothing to IParser.
 */
package kd.bos.gptas.km.parser;

public abstract class AbstractParser implements IParser {

}
