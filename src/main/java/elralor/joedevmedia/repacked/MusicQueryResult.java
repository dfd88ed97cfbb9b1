/*
 * Carries one music query's outcome as parallel lists, where entry i of every list describes the
 * track at paths[i]. Every list must therefore grow by exactly one per track. error stays null
 * unless set.
 */
package elralor.joedevmedia.repacked;

import java.util.ArrayList;
import java.util.List;

/**
 * What MusicLoadTask found: per-track lists aligned with paths, or an error text.
 */
final class MusicQueryResult {
    final List<String> paths = new ArrayList<>();
    final List<String> names = new ArrayList<>();
    final List<String> artists = new ArrayList<>();
    final List<String> albums = new ArrayList<>();
    final List<String> durations = new ArrayList<>();
    final List<String> trackNumbers = new ArrayList<>();
    final List<String> years = new ArrayList<>();
    final List<String> genres = new ArrayList<>();
    final List<String> composers = new ArrayList<>();
    final List<String> fileSizes = new ArrayList<>();
    final List<String> fileNames = new ArrayList<>();
    final List<String> audioQualities = new ArrayList<>();
    final List<String> albumArtPaths = new ArrayList<>();
    String error;
}
