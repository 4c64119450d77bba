package com.cyrerio.soundcutter;

public interface MP3Response {
	//called when the background save finishes
	void processFinish();
}
