package com.talrarex.applets;

/**
 * A participant band of the process map (Graph): its id and name, and where the two lines of its name
 * (rotated labels) sit in the name column of the band.
 */
class Participants {

	String participantId;
	String participantName;

	int label1LocationX = 5;
	int label1LocationY = 5;
	int label1SizeX = 20;
	int label1SizeY = 140;
	int label2LocationX = 25;
	int label2LocationY = 5;
	int label2SizeX = 20;
	int label2SizeY = 140;
}
