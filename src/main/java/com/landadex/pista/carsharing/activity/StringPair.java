/*
 * Serializable pair of strings with value equality: equals and hashCode both use first and second,
 * and two nulls count as equal.
 */
package com.landadex.pista.carsharing.activity;

import java.io.Serializable;

public class StringPair implements Serializable {
	
	private String first;
	private String second;
	
	public String getFirst() {
		return first;
	}
	public String getSecond() {
		return second;
	}
	
	@Override
	public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Starts at 1 and folds in second, then first, with multiplier 31; a null adds 0, so two
        // nulls give 31 * 31 = 961.
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        return result;
	}
	
    @Override
     public boolean equals(Object other) {
       if (this == other)
         return true;
       if (other == null)
         return false;
       if (getClass() != other.getClass())
         return false;
       final StringPair sp = (StringPair)other;
       if (second == null) {
         if (sp.second != null)
           return false;
       } else if (!second.equals(sp.second))
         return false;
       if (first == null) {
         if (sp.first != null)
           return false;
       } else if (!first.equals(sp.first))
         return false;
       return true;
     }
   
}
