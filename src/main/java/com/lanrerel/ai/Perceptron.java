package com.lanrerel.ai;

import java.io.Serializable;

/**
 * A simple implementation of a perceptron - a neuronal cell that can be trained on a limited number of linear
 * independent patterns. The perceptron is often used to automatically classify data. Although the perceptron
 * can be connected to other processing units it does not support the back propagation algorithm for training.
 * <p>
 * The net weight is computed by the sum of all individual weights of the synapses that have received a 'true'
 * signal on their incoming edge. The input signals are represented as a boolean array and the net weight is
 * compared against the threshold to determine the result of the computation. In terms of neural cells the
 * threshold defines the excitation level of the neuron. If the net weight reaches the threshold the neuron
 * will produce a spike on its axon. Concerning classification tasks a positive spike (true) denotes a positive
 * answer, whereas a negative spike (false) denotes a negative response.
 * <p>
 * Note that not all functions can be computed by the perceptron. Only linearly separable functions with a binary
 * response value can be boiled down to this classification approach. An example of a non-separable function is
 * the XOR function.
 */
public class Perceptron implements Serializable, Cloneable {
	
	private static final long serialVersionUID = -3928546738042593621L;
	/**
	 * The synapses that are used to compute the net in the perceptron.
	 */
	private int[] weight;

	/**
	 * the perceptron's threshold which is compared to the net weight.
	 */
	private int threshold;
	
	/**
	 * Allocates a new Perceptron with a given threshold and with an array of synapses 
	 * whose size is specified by the numberOfInputs parameter.
	 * 
	 * @param threshold the threshold of the perceptron
	 * @param numberOfInputs the number of synapses in this perceptron
	 */
	public Perceptron(int threshold,int numberOfInputs) {
		// Every weight starts at 0. Until training, a positive threshold answers false for every
		// input, and a threshold of 0 or less answers true.
		weight=new int[numberOfInputs];
		this.threshold=threshold;
	}
	
	/**
	 * Computes the sum of the weights of the synapses with a positive signal and
	 * returns true if this result is at least the threshold. If the result is
	 * smaller than the threshold, the function will return false.
	 * 
	 * @param input an array of the positive and negative signals that are fed to
	 * 		the perceptron synapses
	 * @throws IllegalArgumentException if the input array size does not match to
	 * 		the number of synapses in the perceptron
	 * @return the perceptron's answer
	 */
	public synchronized boolean compute(boolean[] input) {
		if(input.length!=weight.length) {
			throw new IllegalArgumentException("input length doesn't correspond to Perceptron configuration");
		}
		
		// Summed as a double, so adding many large int weights cannot wrap around the way an int
		// sum would.
		double sum=0;
		for(int i=0;i<input.length;i++) {
			if(input[i]) {
				sum+=weight[i];
			}
		}
		
		// Reaching the threshold is enough. Threshold 1, weights {1,0,0} and input
		// {true,false,false} give sum 1 and answer true.
		return sum>=threshold;
	}
	
	/**
	 * Trains the perceptron with the given pattern. If the perceptron already
	 * computes the expected result nothing changes. Otherwise the weights of all
	 * synapses with a positive signal are increased if the expected result is true
	 * and decreased if it is false.
	 * 
	 * @param input the signals that are pattern-matched in this learning step
	 * @param result the expected output of the perceptron for the given signals
	 * @see #getLength()
	 */
	public synchronized void learn(boolean[] input,boolean result) {
		// compute checks the input length first, so a mismatched array throws before any weight
		// changes. The update loops below rely on that check.
		if(compute(input)==result) {
			// no change needed
			return;
		}
		
		if(result) {
			for(int i=0;i<weight.length;i++) {
				if(input[i]) {
					// Only synapses with a true signal move, by one step per error. An all-false
					// input always sums to 0, so with threshold 1 it can never be trained to
					// answer true.
					weight[i]++;
				}
			}
		} else {
			for(int i=0;i<weight.length;i++) {
				if(input[i]) {
					weight[i]--;
				}
			}
		}
	}
	
	/**
	 * Sets the threshold on this perceptron and changes the sensitivity of the
	 * perceptron. This operation can be used to prime the perceptron to the 
	 * next classification task.
	 * 
	 * @param threshold the new threshold that should be loaded in the perceptron
	 */
	protected void setThreshold(int threshold) {
		this.threshold=threshold;
	}
	
	/**
	 * The threshold is the cutoff that is used in the determination of the perceptron
	 * output.
	 * 
	 * @return returns the perceptron's threshold
	 */
	public int getThreshold() {
		return threshold;
	}
	
	/**
	 * The length is the number of synapses that belong to the perceptron. It denotes
	 * the vector space of the pattern set that can be classified with this perceptron.
	 * 
	 * @return returns the length (number of synapses) of this perceptron
	 */
	public int getLength() {
		return weight.length;
	}
	
	/**
	 * Returns the weight of a synapse in this perceptron.
	 * 
	 * @param index position of the desired weight
	 * @return the weight of the synapse
	 * @throws ArrayIndexOutOfBoundsException if the desired index is negative or 
	 * 		not smaller than the length of the perceptron.
	 */
	public int getWeight(int index) {
		return weight[index];
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		Perceptron np=(Perceptron)super.clone();
		// The weight array is copied so the clone and the original can be trained independently.
		// The threshold is a primitive and comes across with super.clone().
		np.weight=new int[weight.length];
		for(int i=0;i<weight.length;i++) {
			np.weight[i]=weight[i];
		}

		return np;
	}
	
	/**
	 * A small example program that creates a Perceptron, trains it on a small
	 * data set and tests whether the data has been memorized.
	 * 
	 * @param args ignored
	 */
	public static void main(String[] args) {
		class TData {
			boolean[] input; boolean result;
			TData(boolean[] input, boolean result) {
				this.input=input; this.result=result;
			}
		}
		
		TData[] tdata={
				new TData(new boolean[]{true,true,true},false),
				new TData(new boolean[]{true,false,false},true),
				new TData(new boolean[]{false,true,false},true),
				new TData(new boolean[]{false,false,false},false),
		};

		// With threshold 1 the weights go from {1,1,0} to {1,1,-1} to {1,1,-2}. After the third
		// round all four patterns are right, and "done after 3 learning rounds" is printed.
		Perceptron p=new Perceptron(1,3);
		int error=-1,n;
				
		// error starts at -1 so the first round always runs. Training stops after a round with no
		// errors or after 10 rounds, whichever comes first.
		for(n=0;error!=0 && n<10;n++) {
			for(int i=0;i<tdata.length;i++) {
				p.learn(tdata[i].input,tdata[i].result);
			}
	
			System.out.println("weights after learning round "+n+":");
			for(int i=0;i<p.getLength();i++) {
				System.out.println("synapse "+i+": "+p.getWeight(i));
			}
			System.out.print("see if data is memorized ..  ");
	
			error=0;
			for(int i=0;i<tdata.length;i++) {
				if(p.compute(tdata[i].input)!=tdata[i].result) {
					error++;
				}
			}
			System.out.println(error+" out of "
					+tdata.length+" are still wrong");
		}
		
		System.out.println("done after "+n+" learning rounds");
	}
}
