/*
 * Picks indexes with chances proportional to integer weights. The static method makes an
 * independent draw each time. An instance instead fills PermutationSets with each index repeated
 * weight times, so over a full round every index comes up exactly its weight in draws. Indexes set
 * as repeating go into their own set, which is drawn repeatNTimes times between main draws.
 */
package com.ixtenix.util;

import java.util.Random;

public class Randomizer {
	private static final Random RANDOM = new Random();
	
	public static int getRandomIndex(int size) {
        return RANDOM.nextInt(size);
	}
	
	
	public static int getWeightedRandomIndex(int[] weights) {
        int sum = 0;
        for(Integer weight : weights) {
            sum += weight;
        }
        // With weights {2,1} the sum is 3, so randomInt 0 or 1 gives index 0 and randomInt 2 gives
        // index 1.
        int randomInt = RANDOM.nextInt(sum);
        int currentSum = 0;
        for(int i = 0 ; i < weights.length ; i++) {
            currentSum += weights[i];
            if(currentSum > randomInt) {
                return i;
            }
        }
        return -1;
	}
	
	
	private PermutationSet<Integer> mainPermutationSet;
	private PermutationSet<Integer> repeatingPermutationSet;
	
	private int[] mainWeights;
	private int[] repeatingIndexes;
	private int[] repeatingWeights;
	
	private int repeatNTimes = 0;
	private int repeatNTimesCurrent;
	
	public Randomizer(int[] weights) {
		mainWeights = weights;
	}
	
	
	public int getWeightedRandomIndex() {
		// Both sets are built only on the first call, so weights and repeating settings changed
		// afterwards have no effect.
		if (mainPermutationSet == null) {
			mainPermutationSet = new PermutationSet<Integer>();
			
			outer: for (int i = 0; i < mainWeights.length; i++) {
				if(repeatingIndexes != null) {
					for (int j = 0; j < repeatingIndexes.length; j++) {
						if (repeatingIndexes[j] == i) {
							continue outer;
						}
					}
				}	
				for (int j = 0; j < mainWeights[i]; j++) {
					mainPermutationSet.add(i);
				}
			}
			
			if(repeatingIndexes != null) {
				repeatingPermutationSet = new PermutationSet<Integer>();
				repeatingWeights = new int[repeatingIndexes.length];
				
				for (int i = 0; i < repeatingIndexes.length; i++) {
					repeatingWeights[i] = mainWeights[repeatingIndexes[i]];
					
					for (int j = 0; j < repeatingWeights[i]; j++) {
						repeatingPermutationSet.add(repeatingIndexes[i]);
					}
				}
			}
			
			repeatNTimesCurrent = repeatNTimes;
		}	
		
		// With repeatNTimes 2 the calls draw repeating, repeating, main, and then the pattern
		// starts again. A positive repeatNTimes needs repeating indexes, since the repeating set
		// exists only then.
		if (repeatNTimesCurrent > 0) { 
			repeatNTimesCurrent--;
			return repeatingPermutationSet.get();
		} else {
			repeatNTimesCurrent = repeatNTimes;
			return mainPermutationSet.get().intValue();
		}
	}
	
	public int[] getWeights() {
		return mainWeights;
	}
	
	public void setWeights(int[] weights) {
		mainWeights = weights;
	}
	
	public int[] getRepeatingIndexes() {
		return repeatingIndexes;
	}
	
	public void setRepeatingIndexes(int[] indexes) {
		repeatingIndexes = indexes;
	}
	
	public int getRepeatNTimes() {
		return repeatNTimes;
	}
	
	public void setRepeatNTimes(int repeatNTimes) {
		this.repeatNTimes = repeatNTimes;
	}
}
