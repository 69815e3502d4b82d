/*
 * Plays MIDI tracks listed by resource name, using a strategy chosen by the static state value. In
 * states 0, 1 and 5 it preloads a Player for every track and starts one by index; in states 6 and
 * 7 it creates a fresh Player from the resource on each play call. The constructor fixes state at
 * 6, so loadTracks takes its default branch and nothing is preloaded. Every field is static, so
 * all instances share one current player, and play always calls stop first.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class MidiPlayer {

    /**
     * Filled only in states 0, 1 and 5; play reads it by track index in those states.
     */
    private static Player[] players;
    private static Player currentPlayer;
    /**
     * Selects both the loading strategy and how stop releases the current player.
     */
    private static int state;
    private static String[] trackNames;

    /**
     * The mode argument is not read; state is set to 6 before loadTracks runs.
     */
    MidiPlayer(int mode, String[] names) {
        state = 6;
        trackNames = names;
        loadTracks(trackNames);
    }

    /**
     * State 0 realizes and prefetches each player, while states 1 and 5 only realize them. Any
     * exception ends the loop, leaving the later entries null.
     */
    private void loadTracks(String[] names) {
        switch (state) {
            case 0:
                try {
                    players = new Player[names.length];
                    for (int i = 0; i < names.length; i++) {
                        String mp3Name = "/" + names[i];
                        System.out.println(mp3Name);
                        InputStream stream = getClass().getResourceAsStream(mp3Name);
                        players[i] = Manager.createPlayer(stream, "audio/midi");
                        players[i].realize();
                        players[i].prefetch();
                    }
                } catch (MediaException ex) {
                    System.out.println(ex.toString());
                } catch (IOException ex) {
                    System.out.println(ex.toString());
                }
                return;
            case 1:
                try {
                    players = new Player[names.length];
                    for (int i = 0; i < names.length; i++) {
                        String mp3Name = "/" + names[i];
                        System.out.println(mp3Name);
                        InputStream stream = getClass().getResourceAsStream(mp3Name);
                        players[i] = Manager.createPlayer(stream, "audio/midi");
                        players[i].realize();
                    }
                    return;
                } catch (MediaException ex) {
                    System.out.println(ex.toString());
                } catch (IOException ex) {
                    System.out.println(ex.toString());
                }
                return;
            default:
                return;
            // State 5 leaves the switch and uses the realize-only loop that follows it.
            case 5:
                break;
        }
        try {
            players = new Player[names.length];
            for (int i = 0; i < names.length; i++) {
                String mp3Name = "/" + names[i];
                System.out.println(mp3Name);
                InputStream stream = getClass().getResourceAsStream(mp3Name);
                players[i] = Manager.createPlayer(stream, "audio/midi");
                players[i].realize();
            }
        } catch (MediaException ex) {
            System.out.println(ex.toString());
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * A negative track number is ignored. Stopping first means only one track plays at a time.
     */
    final void play(int number, int loopCount) {
        if (number < 0) {
            return;
        }
        stop();
        try {
            switch (state) {
                default:
                    break;

                case 0:
                case 1:
                case 5:
                    // A loop count of 0 becomes -1, which in the Mobile Media API means looping
                    // indefinitely.
                    if (loopCount == 0) {
                        loopCount = -1;
                    }
                    currentPlayer = players[number];
                    currentPlayer.setLoopCount(loopCount);
                    currentPlayer.start();
                    break;

                case 6:
                case 7:
                    if (loopCount == 0) {
                        loopCount = -1;
                    }
                    // Each call reopens the resource, so in these states a track is never reused
                    // between calls.
                    InputStream stream = this.getClass().getResourceAsStream("/" + trackNames[number]);
                    currentPlayer = Manager.createPlayer(stream, "audio/midi");
                    currentPlayer.setLoopCount(loopCount);
                    currentPlayer.start();
                    break;
            }
        } catch (Exception ex) {
            System.out.println("state:" + state + " no:" + number + " Bug:" + ex);
        }
    }

    /**
     * Preloaded players are only deallocated, so they stay in the array and can be started again.
     * Players made per call in states 6 and 7 are also closed. Errors while stopping are ignored,
     * and other states do nothing.
     */
    static void stop() {
        switch (state) {
            default:
                break;

            case 0:
            case 1:
            case 5:
                try {
                    if (currentPlayer != null) {
                        currentPlayer.stop();
                        currentPlayer.deallocate();
                        currentPlayer = null;
                    }
                } catch (MediaException e) {
                }
                break;

            case 6:
            case 7:
                try {
                    if (currentPlayer != null) {
                        currentPlayer.stop();
                        currentPlayer.deallocate();
                        currentPlayer.close();
                        currentPlayer = null;
                    }
                } catch (MediaException e1) {
                }
                break;
        }
    }

}
