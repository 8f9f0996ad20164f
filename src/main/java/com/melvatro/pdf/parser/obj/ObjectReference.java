package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.XRefTable;

/**
 * Number and generation of an object in its table (objectNumber, generation: the lookup key) and
 * the number it is written under (number, outGeneration). One instance per key per table.
 */
public class ObjectReference {
    public int objectNumber;
    public int generation;
    public int number;
    public int outGeneration;
    public boolean used;
    public int usageCount;
    public boolean temporary;
    public XRefTable owner;

    public ObjectReference(int objectNumber, int generation, XRefTable owner) {
        // The output number equals the lookup key until assign changes it.
        this.objectNumber = number = objectNumber;
        this.generation = outGeneration = generation;
        this.owner = owner;
    }

    /** Sets the output number; the lookup key stays unchanged. */
    public void assign(int number, int generation) {
        this.number = number;
        this.outGeneration = generation;
        // Counts the calls to assign.
        usageCount++;
    }

    @Override
    public String toString() {
        // Prints the output number, so written references follow assign.
        return number + " " + outGeneration;
    }
}
