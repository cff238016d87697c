// Stand-in for Minecraft's SoundEventRegistration: one event of a sounds.json.
package net.minecraft.client.resources.sounds;

import com.google.gson.JsonElement;

import java.util.List;

public record SoundEventRegistration(List<JsonElement> sounds, boolean replace, String subtitle) {
}
