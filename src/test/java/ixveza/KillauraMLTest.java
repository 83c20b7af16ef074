/*
 * Tests the KillauraML path from module creation through training, model files and scoring on
 * hits. makeModule calls Module.setDebug, which adds a ChatNetworkTrainer to a static list; tests
 * take the newest one and fill by hand the fields it would otherwise read from names it cannot
 * resolve (labels, dataDir, networks, normalizers). Model files are made with the test's own small
 * network and TrainingPipeline.saveModel, then loaded back through ChatControlPlugin; hits come
 * through the server's attack command or go straight to trainOnce, and results are read from
 * PlayerData arrays and the count of ViolationNotifier flags. stderr captures stack traces so a
 * test can assert where a step stopped, and restore removes log files and static state after each
 * test.
 */
package ixveza;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.deeplearning4j.nn.conf.NeuralNetConfiguration;
import org.deeplearning4j.nn.conf.layers.DenseLayer;
import org.deeplearning4j.nn.conf.layers.OutputLayer;
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.nd4j.linalg.activations.Activation;
import org.nd4j.linalg.dataset.DataSet;
import org.nd4j.linalg.dataset.api.preprocessor.NormalizerStandardize;
import org.nd4j.linalg.dataset.api.preprocessor.serializer.StandardizeSerializerStrategy;
import org.nd4j.linalg.learning.config.Sgd;
import org.nd4j.linalg.lossfunctions.LossFunctions;

/**
 * KillauraML (issue 12). Its plug-in names, network labels, file names, chat commands and packet names are hidden
 * strings: the start never registers it (Module.setDebug is called here as PluginLoader would), the chat commands
 * match nothing, DelayedPunishTask has no label and TrainingPipeline no data file, the packet recorders keep nothing.
 * The steps below those gates are driven through the program's own methods with files written in the temp folder.
 */
class KillauraMLTest extends ServerTestBase {

	@AfterEach
	void restore() {
		// the training log and MovementLogger's log, under their hidden names, in the working directory
		new File("0null").delete();
		new File("nullnullnull").delete();
		new File("3null").delete();
		// static state that outlives the server: the start leaves these empty
		ChatNetworkTrainer.instances.clear();
		Module.registry.remove(CheatType.KillauraML);
	}

	// What the code printed to standard error (stack traces) while it ran.
	static String stderr(Runnable action) {
		PrintStream old = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on, so each printed trace reaches the buffer at once; the finally block
		// restores the real stream even if the action throws.
		System.setErr(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setErr(old);
		}
		// Echoes what was captured to the real standard error so traces still appear in the test
		// log.
		old.print(buffer);
		return buffer.toString();
	}

	/**
	 * A match means a stack frame from one of KillauraML's own classes showed up in a printed
	 * trace.
	 */
	static final Pattern ownFrames = Pattern.compile("at ixveza\\.(AimJitterCheck|ChatNetworkTrainer|ViolationNotifier|MovementLogger|YawWatcher|PacketHistory|DelegatingReceiveListener|JobRunner)");

	// The calls of Alerts.logViolation by KillauraML's ViolationNotifier (other checks may flag the same hits).
	long notices() {
		return this.flags.stream().filter("ViolationNotifier"::equals).count();
	}

	ChatNetworkTrainer makeModule() {
		Module.setDebug(false);
		// Takes the trainer that setDebug has just appended to the static list.
		return (ChatNetworkTrainer) ChatNetworkTrainer.instances.get(ChatNetworkTrainer.instances.size() - 1);
	}

	// Ten values and a label a row: label 0 is an aim without jitter (values near 0), label 1 a human's (near 0.5).
	File writeCsv() throws Exception {
		return writeCsv(0.5);
	}

	// As above with the human's values near the given one.
	File writeCsv(double human) throws Exception {
		File csv = new File(this.folder, "samples.csv");
		// Seeded so every run gets the same rows; even rows get label 0 with |N(0, 0.02)| values,
		// odd rows label 1 around the given value with spread 0.1, twenty rows of each.
		Random random = new Random(1);
		try (PrintWriter w = new PrintWriter(csv)) {
			for (int row = 0; row < 40; row++) {
				int label = row % 2;
				StringBuilder line = new StringBuilder();
				for (int k = 0; k < 10; k++) {
					line.append(label == 0 ? Math.abs(random.nextGaussian() * 0.02) : human + random.nextGaussian() * 0.1).append(',');
				}
				w.println(line.append(label));
			}
		}
		return csv;
	}

	// TrainingPipeline's own training loop sits behind its hidden data file name, so the test fits a tiny network.
	static MultiLayerNetwork fit(DataSet set, NormalizerStandardize normalizer) {
		// Fitted on a copy so the caller's set keeps its raw features, which the round-trip check
		// later feeds to both models.
		DataSet copy = set.copy();
		normalizer.fit(copy);
		normalizer.transform(copy);
		// Ten inputs, two tanh units, a two-way softmax; the fixed seed and a hundred full-batch
		// steps at rate 0.1 make the fit repeatable.
		MultiLayerNetwork model = new MultiLayerNetwork(new NeuralNetConfiguration.Builder().seed(6).updater(new Sgd(0.1)).list()
				.layer(new DenseLayer.Builder().nIn(10).nOut(2).activation(Activation.TANH).build())
				.layer(new OutputLayer.Builder(LossFunctions.LossFunction.NEGATIVELOGLIKELIHOOD).activation(Activation.SOFTMAX)
						.nIn(2).nOut(2).build())
				.build());
		model.init();
		for (int i = 0; i < 100; i++) {
			model.fit(copy);
		}
		return model;
	}

	// The normalizer as saveModel writes it, under a name of the test's (saveModel's suffix is hidden).
	File writeNormalizer(NormalizerStandardize normalizer) throws Exception {
		File file = new File(this.folder, "a.norm");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes the fitted mean and standard deviation in the format
			// ChatControlPlugin.loadNormalizer reads back.
			new StandardizeSerializerStrategy().write(normalizer, out);
		}
		return file;
	}

	// A look packet as the client sends it: yaw, then pitch.
	static PacketContainer look(float yaw, float pitch) {
		PacketContainer packet = new PacketContainer(PacketType.Play.Client.LOOK);
		// Float field 0 holds the yaw and field 1 the pitch.
		packet.getFloat().write(0, yaw).write(1, pitch);
		return packet;
	}

	@Test
	void dependencyLoaderReportsTheFailedDownloadAndLeavesKillauraMLOut() {
		// Module.loadModules found no ML plug-in (hidden names) and scheduled DelayedStart: downloadFile, then PluginLoader
		String err = stderr(() -> this.server.tick(3));
		assertTrue(err.contains("nullnull does not exist"), err);
		assertFalse(new File("nullnull").exists()); // the hidden address is no URL: nothing was downloaded or written
		assertEquals(0, count(this.server.output(), "exception"));
		assertNull(Module.getModule(CheatType.KillauraML));
		assertTrue(ChatNetworkTrainer.instances.isEmpty());
	}

	@Test
	void setDebugMakesTheNetworkCheckAndLoggersThatSampleAttacks() throws Exception {
		run("join alice op", "spawn ZOMBIE 2 5 0.5");
		Player alice = this.server.getPlayer("alice");
		MovementLogger oldLogger = MovementLogger.instance;
		YawWatcher oldWatcher = YawWatcher.instance;
		ChatNetworkTrainer trainer = makeModule();
		ChatControlPlugin module = (ChatControlPlugin) Module.getModule(CheatType.KillauraML);
		// The trainer made by setDebug is the AimJitterCheck itself, and its loader is the module
		// registered for KillauraML.
		assertTrue(trainer instanceof AimJitterCheck && trainer.loader == module);
		assertTrue(AsyncPlayerChatEvent.getHandlerList().isRegistered(trainer));
		assertTrue(MovementLogger.instance != null && MovementLogger.instance != oldLogger);
		assertTrue(YawWatcher.instance != null && YawWatcher.instance != oldWatcher);
		assertTrue(new File("0null").isFile()); // the sample log, opened under its hidden name
		assertEquals(1, count(run("chat alice train"), "[chat] <alice> train")); // no hidden command matches

		String err = stderr(() -> {
			for (int i = 0; i < 12; i++) {
				// Twelve hits, each after a look 7 degrees further in yaw, one tick apart.
				run("look alice " + (i * 7) + " 3", "attack alice 2", "tick");
			}
		});
		assertFalse(ownFrames.matcher(err).find(), err);
		PlayerData data = PlayerData.getData(alice);
		// each hit adds a jitter sample (0: no look packet is kept, its name is hidden); from ten on they are scored
		assertEquals(9, data.pitchHistory.size());
		assertTrue(data.pitchHistory.stream().allMatch(v -> (Double) v == 0.0));
		assertTrue(data.hitSamples.isEmpty() && data.interactHistory.isEmpty());
		assertEquals(3, notices()); // hits 10 to 12 (no network loaded: VL 0)
		// an exempt player's hits are not scored
		module.addExempt(alice.getUniqueId());
		run("attack alice 2", "tick");
		assertEquals(3, notices());

		// MovementLogger: one speed entry a hit; looking straight down while standing up saves its logs
		run("look alice 0 90", "sneak alice on", "sneak alice off");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("nullnullnull"))) {
			// Thirteen hits in all (twelve scored and the exempt one), one speed entry each;
			// saving then empties the in-memory log.
			assertEquals(13, ((String) in.readObject()).trim().split(" ").length);
		}
		assertEquals(0, MovementLogger.instance.speedLog.length());
	}

	@Test
	void trainingStopsAtItsHiddenNamesWhileEachStepWorks() throws Exception {
		run("join carol op");
		Player carol = this.server.getPlayer("carol");
		ChatNetworkTrainer trainer = makeModule();
		ChatControlPlugin module = trainer.loader;
		// the chat command's task: the network labels are hidden, so there is no label to train
		String err = stderr(() -> new DelayedPunishTask(trainer, carol).run());
		// The run prints the trace instead of throwing, since the test goes on; the missing label
		// shows up as an index out of bounds.
		assertTrue(err.contains("ArrayIndexOutOfBoundsException") && err.contains("DelayedPunishTask.run"), err);
		// with a label and a folder (fields the trainer fills from hidden strings) TrainingPipeline stops at its data file
		File nets = new File(this.folder, "nets");
		trainer.labels = new char[] { 'a' };
		trainer.dataDir = nets.getPath() + File.separator;
		err = stderr(() -> {
			new DelayedPunishTask(trainer, carol).run();
			// Two ticks for the scheduled TrainingPipeline step to run and fail on loading its
			// data.
			this.server.tick(2);
		});
		assertTrue(err.contains("TrainingPipeline.loadData"), err);
		assertTrue(trainer.networks.isEmpty() && trainer.lastIndex == 0); // no PageAdvanceTask followed
		assertFalse(nets.exists());

		// TrainingPipeline.loadData: ten values and a one-hot label a row
		TrainingPipeline pipeline = new TrainingPipeline();
		DataSet set = pipeline.loadData(writeCsv().getPath());
		assertEquals(40, pipeline.rowCount);
		assertArrayEquals(new long[] { 40, 10 }, set.getFeatures().shape());
		// Row 1 has label 1, so its one-hot row is [0, 1]; row 0 has label 0, giving [1, 0].
		assertArrayEquals(new double[] { 0, 1 }, set.getLabels().getRow(1).toDoubleVector());
		assertArrayEquals(new double[] { 1, 0 }, set.getLabels().getRow(0).toDoubleVector());

		// saveModel, then PageAdvanceTask loads it back through ChatControlPlugin.loadModel
		NormalizerStandardize normalizer = new NormalizerStandardize();
		MultiLayerNetwork model = fit(set, normalizer);
		pipeline.saveModel(model, normalizer, trainer.dataDir, 'a');
		// Loads the saved model for label 'a', adding one network and moving lastIndex to 1.
		new PageAdvanceTask(new DelayedPunishTask(trainer, carol), carol).run();
		assertEquals(1, trainer.networks.size());
		assertEquals(1, trainer.lastIndex);
		MultiLayerNetwork loaded = (MultiLayerNetwork) trainer.networks.get(0);
		// Matching outputs to 1e-6 show the save and load keep the weights.
		assertArrayEquals(model.output(set.getFeatures()).ravel().toDoubleVector(), loaded.output(set.getFeatures()).ravel().toDoubleVector(), 1e-6);
		// the model's and the normalizer's suffixes are both hidden: one file, the model written last
		assertEquals(List.of("anull"), List.of(nets.list()));
		assertNull(trainer.normalizers.get(loaded));
		// ChatControlPlugin.loadNormalizer on a normalizer file; a missing file gives no model
		File normFile = writeNormalizer(normalizer);
		NormalizerStandardize read = module.loadNormalizer(normFile);
		assertArrayEquals(normalizer.getMean().toDoubleVector(), read.getMean().toDoubleVector(), 1e-9);
		// A missing file gives null rather than an exception.
		assertNull(module.loadModel(new File(this.folder, "none")));
	}

	@Test
	void aLoadedNetworkScoresHitsAndViolationNotifierFlagsPastTheThreshold() throws Exception {
		run("join dave op", "spawn ZOMBIE 2 5 0.5");
		Player dave = this.server.getPlayer("dave");
		ChatNetworkTrainer trainer = makeModule();
		DataSet set = new TrainingPipeline().loadData(writeCsv().getPath());
		NormalizerStandardize normalizer = new NormalizerStandardize();
		MultiLayerNetwork model = fit(set, normalizer);
		// Saved straight into the temp folder, which the load below reads from.
		new TrainingPipeline().saveModel(model, normalizer, this.folder.getPath() + File.separator, 'a');
		File normFile = writeNormalizer(normalizer);
		// as loadNetwork fills them, through ChatControlPlugin (the file names and the label are hidden)
		MultiLayerNetwork loaded = trainer.loader.loadModel(new File(this.folder, "anull"));
		trainer.networks.add(loaded);
		trainer.normalizers.put(loaded, trainer.loader.loadNormalizer(normFile));
		trainer.labels = new char[] { 'a' };
		PlayerData data = PlayerData.getData(dave);

		// a human's samples: scored, nothing rises
		List<Double> human = new ArrayList<>();
		for (int k = 0; k < 10; k++) {
			human.add(0.5);
		}
		// A single call scores the ten human samples: one notice, no distance recorded, and one
		// sample removed from the caller's list.
		trainer.trainOnce(null, dave, 0, human, 3.0, 0.5);
		run("tick");
		assertEquals(1, notices());
		assertEquals(0.0, data.distanceHistory[0][0]);
		assertEquals(9, human.size());

		// hits through the packet path (jitter 0: a locked aim); fewer than ten samples are not scored
		this.flags.clear();
		for (int i = 0; i < 9; i++) {
			// Nine hits leave fewer than ten samples, so none is scored.
			run("attack dave 2", "tick");
		}
		assertEquals(0, notices(), this.flags.toString());
		List<String> out = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			out.addAll(run("attack dave 2", "tick"));
		}
		assertEquals(5, notices());
		// KillauraML's alerts end in the label of the highest scoring network, 'a'
		List<String> alerts = out.stream().filter(l -> l.startsWith("[console]") && l.contains("a (null) VL")).map(l -> l.substring(l.lastIndexOf("VL "))).toList();
		// The fourth scored hit takes the score to 4.0, past 3.0, so the row is reset and the
		// fifth starts again at 1.0.
		assertEquals(List.of("VL 1.0", "VL 2.0", "VL 3.0", "VL 4.0"), alerts); // the fifth repeats "VL 1.0" and is throttled
		// past 3.0 the row was reset, so the fifth scored hit starts again at 1
		assertEquals(1.0, data.distanceHistory[0][0]);
	}

	@Test
	void aimJitterTurnsEachSampleByItsYawAndPitch() {
		run("join erin op");
		Player erin = this.server.getPlayer("erin");
		AimJitterCheck check = (AimJitterCheck) makeModule();
		PlayerData data = PlayerData.getData(erin);
		data.hitSamples.add(look(0, 60));
		data.hitSamples.add(look(90, 60));
		check.measureAimJitter(erin);
		// facing (0, -0.87, 0.5), then (-0.5, -0.87, 0): the view moved 0.5 + 0 + 0.5
		assertEquals(1.0, (Double) data.pitchHistory.get(0), 1e-6);
	}

	@Test
	void yawWatcherComparesFromTheFirstPacketAndPerPlayer() {
		run("join erin op", "spawn ZOMBIE 2 5 0.5", "join fay");
		Player erin = this.server.getPlayer("erin");
		Player fay = this.server.getPlayer("fay");
		makeModule();
		// three looks 10 degrees apart: first to last 20, two steps of 10 between (heuristic 20 / 10)
		Collections.addAll(PlayerData.getData(erin).interactHistory, look(10, 0), look(20, 0), look(30, 0));
		// The value after the message prefix is 20 / 10 = 2.0.
		assertTrue(run("attack erin 2").contains("[to erin] null2.0"));
		// fay's change keeps 0.05, never 0.2 to 1.0 from her previous one, whatever erin's is
		this.server.clearOutput();
		for (int i = 0; i < 3; i++) {
			YawWatcher.instance.checkYawChange(erin, 0.5);
			YawWatcher.instance.checkYawChange(fay, 0.05);
		}
		// distinct collapses the repeated messages of the three rounds into one line each.
		List<String> toFay = this.server.output().stream().filter(l -> l.startsWith("[to fay]")).distinct().toList();
		assertEquals(List.of("[to fay] null0.05", "[to fay] null-0.75"), toFay); // the change, then her violations (told before the floor at 0)
	}

	@Test
	void eachNetworkStandardizesTheSamplesOnce() throws Exception {
		run("join gil op");
		Player gil = this.server.getPlayer("gil");
		ChatNetworkTrainer trainer = makeModule();
		// Human values near 5, well away from the locked aim's values near 0.
		DataSet set = new TrainingPipeline().loadData(writeCsv(5).getPath());
		NormalizerStandardize normalizer = new NormalizerStandardize();
		new TrainingPipeline().saveModel(fit(set, normalizer), normalizer, this.folder.getPath() + File.separator, 'a');
		// two networks alike: a human's samples (near 5) standardized twice would look locked to the second
		for (int i = 0; i < 2; i++) {
			MultiLayerNetwork loaded = trainer.loader.loadModel(new File(this.folder, "anull"));
			trainer.networks.add(loaded);
			// Both networks share one normalizer, so standardizing twice would shift the samples
			// visibly.
			trainer.normalizers.put(loaded, normalizer);
		}
		trainer.labels = new char[] { 'a', 'b' };
		// A mutable list, because scoring removes a sample from it.
		trainer.trainOnce(null, gil, 0, new ArrayList<>(Collections.nCopies(10, 5.0)), 3.0, 0.5);
		PlayerData data = PlayerData.getData(gil);
		assertEquals(0.0, data.distanceHistory[0][0]);
		assertEquals(0.0, data.distanceHistory[0][1]);
	}

	@Test
	void eachSessionWritesItsOwnSampleLog() {
		run("join hal op");
		Player hal = this.server.getPlayer("hal");
		ChatNetworkTrainer trainer = makeModule(); // session 0, its log 0null
		// A trainer for session 3 whose log goes to the working directory, like session 0's.
		ChatNetworkTrainer third = new ChatNetworkTrainer(trainer.loader, PluginMain.plugin, 3, this.folder.getPath() + File.separator);
		third.saveHistory(List.of(0.5), true, hal);
		third.closeLog();
		// The length is read only after closeLog, when the write is complete: one sample and its
		// label, five characters.
		assertEquals("0.50\n".length(), new File("3null").length()); // the sample and its label 0
	}
}
