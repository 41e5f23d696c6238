/*
 * Lets a block describe its output and build the variable that holds it.
 */
package com.ixvara.auto.model;

/**
 * A block whose result is stored in a variable that later blocks of the rule can use.
 */
public interface IBlockOutVariable {
    AutoBlockOutput getBlockOutput();

    AutoVariable createOutputVariable();
}
