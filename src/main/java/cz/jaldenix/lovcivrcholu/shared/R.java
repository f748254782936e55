package cz.jaldenix.lovcivrcholu.shared;

public final class R {
	private R() {
	}
}
