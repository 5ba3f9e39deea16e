// Stand-in for the SIP engine's media types. The names travel as strings (toString()/valueOf).
package org.fenvavia.ngn.media;

public enum NgnMediaType {
	Audio,
	Video,
	AudioVideo,
	Chat,
	FileTransfer;

	public static boolean isAudioVideoType(NgnMediaType type) {
		return type == Audio || type == Video || type == AudioVideo;
	}

	public static boolean isFileTransfer(NgnMediaType type) {
		return type == FileTransfer;
	}

	public static boolean isChat(NgnMediaType type) {
		return type == Chat;
	}
}
