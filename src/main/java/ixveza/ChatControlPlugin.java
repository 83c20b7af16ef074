/*
 * Sets up the network-check module: it registers AimJitterCheck and creates the MovementLogger and
 * YawWatcher loggers under the same module name and config key. It also gives callers two loaders
 * that read a saved network and a saved standardizing normalizer from files. Both loaders print
 * the stack trace and return null on failure, so every caller must test for null before use.
 */
package ixveza;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.bukkit.entity.Player;
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork;
import org.deeplearning4j.util.ModelSerializer;
import org.nd4j.linalg.dataset.api.preprocessor.NormalizerStandardize;
import org.nd4j.linalg.dataset.api.preprocessor.serializer.StandardizeSerializerStrategy;

/**
 * The KillauraML module: runs the network checks (AimJitterCheck) with the networks and normalizers the
 * training saved, and the data loggers that go with them.
 */
public class ChatControlPlugin extends Module {

	public ChatControlPlugin(String name, String configKey) {
		super(name, configKey, name);
		this.register(new AimJitterCheck(this, PluginMain.plugin));
		new MovementLogger(name, configKey);
		new YawWatcher(name, configKey);
	}

	public boolean isExempt(Player p) {
		return this.isExemptPlayer(p);
	}

	public MultiLayerNetwork loadModel(File file) {
		try {
			return ModelSerializer.restoreMultiLayerNetwork(file);
		} catch (IOException e) {
			// Only IOException is caught here; any other exception from the restore reaches the
			// caller.
			e.printStackTrace();
		}
		return null;
	}

	public NormalizerStandardize loadNormalizer(File file) {
		// try-with-resources closes the stream whether the restore succeeds or throws.
		try (FileInputStream in = new FileInputStream(file)) {
			StandardizeSerializerStrategy strategy = new StandardizeSerializerStrategy();
			return strategy.restore(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
