package com.sun.patchpro.interpreter;

/**
 * An expression in the patch data that the interpreter cannot read.
 */
public class ParseError extends Exception {
}
