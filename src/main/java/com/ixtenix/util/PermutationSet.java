/*
 * Draws elements at random without replacement. Each drawn element moves from currentElements to
 * usedElements, and when currentElements is empty the used ones become the pool again, so every
 * element is drawn once per round. get returns null only when both lists are empty.
 */
package com.ixtenix.util;

import com.ixtenix.engine.Engine;

import java.util.ArrayList;
import java.util.List;

public class PermutationSet <T> {

	private List<T> currentElements;
	
	private List<T> usedElements;
	
	public PermutationSet() {
		currentElements = new ArrayList<T>();
		usedElements = new ArrayList<T>();
	}
	
	public PermutationSet(List<T> elts) {
		currentElements = new ArrayList<T>(elts);
		usedElements = new ArrayList<T>();
	}
	
	public PermutationSet(T[] elts) {
		currentElements = new ArrayList<T>();
		for (T elt : elts) {
			currentElements.add(elt);
		}
		
		usedElements = new ArrayList<T>();
	}
	
	public synchronized PermutationSet<T> add(T elt) {
		currentElements.add(elt);
		
		return this;
	}
	
	public synchronized T get() {
		boolean restock = false;
		int currentSize = currentElements.size();
		if (currentSize == 0) {
			if (usedElements.size() == 0) {
				return null;
			}
			
			// usedElements is in draw order, so its last entry is the element returned just before
			// the restock.
			currentElements = usedElements;
			usedElements = new ArrayList<T>();
			
			restock = true;
		}
		
		Engine engine = Engine.getEngine();
		// On a restock with more than one element the bound drops to size-2, so the last index
		// cannot be drawn. For example, with used [A,B,C] and C drawn last, the next draw is A or
		// B, so no element comes up twice in a row across rounds.
		int elt_idx = engine.rand(0, currentElements.size() - ((restock && currentElements.size() > 1) ? 2 : 1));
		
		T out = currentElements.remove(elt_idx);
		usedElements.add(out);
		
		return out;
	}
	
	public synchronized void reset() {
		while (usedElements.size() > 0) {
			currentElements.add(usedElements.remove(0));
		}
	}
	
	public List<T> getCurrentElements() {
		return currentElements;
	}
	
	public List<T> getUsedElements() {
		return usedElements;
	}
	
	public synchronized int size() {
		return currentElements.size() + usedElements.size();
	}
}
