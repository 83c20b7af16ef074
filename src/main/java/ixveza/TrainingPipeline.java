/*
 * Trains a small classifier from two CSV files, then saves it, tests it and reports the results.
 * trainAndEvaluate loads both files through loadData, merges and shuffles them, and splits them
 * 85/15. It scales both parts with a normalizer that is either fitted on the training part or
 * restored from disk. It then fits a new or restored network for a fixed number of iterations
 * before saveModel writes it out. File paths and messages come from the string table built in the
 * static block. Much of the branching depends on whether ChatNetworkTrainer.getStrings() returns
 * null.
 */
package ixveza;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.entity.Player;
import org.datavec.api.records.reader.RecordReader;
import org.datavec.api.records.reader.impl.csv.CSVRecordReader;
import org.datavec.api.split.FileSplit;
import org.deeplearning4j.datasets.datavec.RecordReaderDataSetIterator;
import org.deeplearning4j.eval.Evaluation;
import org.deeplearning4j.nn.conf.MultiLayerConfiguration;
import org.deeplearning4j.nn.conf.NeuralNetConfiguration;
import org.deeplearning4j.nn.conf.layers.DenseLayer;
import org.deeplearning4j.nn.conf.layers.OutputLayer;
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork;
import org.deeplearning4j.nn.weights.WeightInit;
import org.deeplearning4j.util.ModelSerializer;
import org.nd4j.linalg.activations.Activation;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.dataset.DataSet;
import org.nd4j.linalg.dataset.SplitTestAndTrain;
import org.nd4j.linalg.dataset.api.preprocessor.NormalizerStandardize;
import org.nd4j.linalg.dataset.api.preprocessor.serializer.StandardizeSerializerStrategy;
import org.nd4j.linalg.learning.config.Sgd;
import org.nd4j.linalg.lossfunctions.LossFunctions;

public class TrainingPipeline {
	private static Logger logger;

	/**
	 * If the shared strings exist and a logger is set, the message goes only to the logger. If the
	 * strings exist and no logger is set, it goes only to standard output. If the strings are
	 * null, the message goes to the logger and then also to standard output.
	 */
	public static void log(String message) {
		String[] strs = ChatNetworkTrainer.getStrings();
		Logger l = logger;
		if (strs == null || l != null) {
			l.info(message);
			if (strs != null)
				return;
		}
		System.out.println(message);
	}

	public static void main(String[] args) {
		try {
			TrainingPipeline pipeline = new TrainingPipeline();
			pipeline.trainAndEvaluate(null, strings[19], '\0', "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Multiplies the base of 8000 training iterations per epoch.
	 */
	double scale = 2.0;
	int epochLimit = 0;
	/**
	 * A value of -1 means no fixed epoch; any value of 0 or more trains only that epoch.
	 */
	int startEpoch = -1;
	boolean reuseSaved = false;
	int skipLines = 0;

	char delimiter = ',';

	/**
	 * Sets the hidden layer width, the output width and the number of label classes in loadData,
	 * so all three stay equal.
	 */
	int layerSize = 2;
	long rowCount = 0;

	public void trainAndEvaluate(Player player, String network, char label, String optName) throws Exception {
		String[] strs = ChatNetworkTrainer.getStrings();
		int epoch = 0;
		// With the shared strings set and the defaults, only epoch 0 runs, because epochLimit is 0
		// and epoch becomes 1 after the first save.
		while (strs == null || epoch <= epochLimit) {
			System.out.println(strings[14] + epoch);

			if (strs == null || startEpoch >= 0)
				epoch = startEpoch;
			// load data
			List<DataSet> dataSets = new ArrayList<>();

			// Load training data
			DataSet trainingData = loadData(strings[15]);

			// Load testing data
			DataSet testingData = loadData(strings[9] + epoch + strings[5]);

			dataSets.add(trainingData);
			dataSets.add(testingData);

			// Merging the datasets
			DataSet merged = DataSet.merge(dataSets);
			merged.shuffle(); // Randomize data

			// Split the data
			SplitTestAndTrain split = merged.splitTestAndTrain(0.85);
			DataSet finalTrainingData = split.getTrain();
			DataSet finalTestingData = split.getTest();

			NormalizerStandardize normalizer = null;

			if (!reuseSaved) {
				// Create a new normalizer
				normalizer = new NormalizerStandardize();
				// The normalizer is fitted on the training split only, so the test rows do not
				// shape the scaling statistics.
				normalizer.fit(finalTrainingData);
			}
			if (reuseSaved || strs == null) {
				// Load the saved normalizer
				try (FileInputStream in = new FileInputStream(new File(strings[7] + epoch + strings[16]))) {
					normalizer = new StandardizeSerializerStrategy().restore(in);
				}
			}
			// Both splits must pass through the same normalizer, or the test features would be on
			// a different scale from the training features.
			normalizer.transform(finalTrainingData); // Standardize
			normalizer.transform(finalTestingData); // Standardize

			// Must match labelIndex in loadData: columns 0 to 9 are features and column 10 is the
			// label.
			int numInputs = 10;

			int numHiddenNodes = layerSize;
			int numOutputs = numHiddenNodes;
			long seed = 6;
			log(strings[10] + epoch + strings[1]);
			MultiLayerNetwork model = null;

			// Set up the network configuration
			if (reuseSaved) {
				// Load the existing model
				model = ModelSerializer.restoreMultiLayerNetwork(new File(strings[17] + epoch + strings[16]));
			}
			if (!reuseSaved || strs == null) {
				// Create a new model
				MultiLayerConfiguration conf = new NeuralNetConfiguration.Builder().seed(seed)
						.activation(Activation.TANH).weightInit(WeightInit.XAVIER).updater(new Sgd(0.12)).l2(1e-4)
						.list()
						.layer(0,
								new DenseLayer.Builder().nIn(numInputs).nOut(numHiddenNodes)
										.build())
						.layer(1,
								new DenseLayer.Builder().nIn(numHiddenNodes)
										.nOut(numHiddenNodes).build())
						.layer(2, new OutputLayer.Builder(LossFunctions.LossFunction.NEGATIVELOGLIKELIHOOD)
								.activation(Activation.SOFTMAX).nIn(numHiddenNodes).nOut(numOutputs).build())
						.build();
				model = new MultiLayerNetwork(conf);
				model.init();
			}
			// With the default scale of 2.0, this gives 16000 iterations.
			double limit = 8000 * scale;

			// Train the network until the limit, then save and evaluate it
			int i = 0;
			boolean checkLimit = strs != null;
			while (true) {
				// With the strings set, the loop fits for i from 0 to 15999 and saves when i
				// reaches 16000.
				if (checkLimit && i >= limit) {
					saveModel(model, normalizer, network, label);

					if (strs != null) {
						Evaluation eval = new Evaluation(numOutputs);
						INDArray output = model.output(finalTestingData.getFeatures());
						eval.eval(finalTestingData.getLabels(), output);

						log(eval.stats());
						log(eval.accuracy() + "");
						if (player != null && player.isOnline()) {
							player.sendMessage(eval.stats() + "");
							player.sendMessage(eval.accuracy() + "");
						}

						// a fixed start epoch trains only that one epoch
						if (startEpoch >= 0)
							return;
						epoch++;
						break;
					}
				} else {
					model.fit(finalTrainingData); // Train on training data
				}
				// Progress is reported every 10 iterations.
				if (strs == null || ((i % 10) == 0)) {
					if (strs != null)
						System.out.println(strings[0] + i + "" + (int) limit + strings[3] + model.score());
					if (strs == null || (player != null && player.isOnline()))
						player.sendMessage(strings[11] + i + "" + (int) limit + strings[2] + model.score());
				}
				i++;
				checkLimit = true;
			}
		}
	}

	/**
	 * Reads the whole file as one batch whose size equals its line count, so a single next() call
	 * returns every row.
	 */
	public DataSet loadData(String path) throws Exception {
		File trainFile = new File("" + path);
		String[] strs = ChatNetworkTrainer.getStrings();

		Path p = trainFile.toPath();

		// Read the CSV rows
		RecordReader trainRR = new CSVRecordReader(skipLines, delimiter);
		trainRR.initialize(new FileSplit(trainFile));

		long lineCount;
		// The file is read a second time just to count its lines for the batch size.
		try (Stream<String> lines = Files.lines(p, StandardCharsets.UTF_8)) {
			lineCount = lines.count();
		}
		if (strs != null) {
			System.out.println(strings[4] + lineCount);
			rowCount = lineCount;
		}

		int labelIndex = 10;
		int numClasses = layerSize;
		int batchSize = (int) lineCount;

		// Column 10 is turned into a one-hot label of width layerSize.
		DataSet db = new RecordReaderDataSetIterator(trainRR, batchSize, labelIndex, numClasses).next();
		trainRR.close();
		// Installs a new two-element array through ChatNetworkTrainer.setStrings when PluginMain
		// has none.
		if (PluginMain.getStrings() == null) {
			ChatNetworkTrainer.setStrings(new String[2]);
		}
		return db;
	}

	public void saveModel(MultiLayerNetwork model, NormalizerStandardize normalizer, String network, char label) {
		String[] strs = ChatNetworkTrainer.getStrings();
		File dir = new File(network);
		File modelFile;

		if (strs != null) {
			if (!dir.exists())
				dir.mkdirs();
			// The paths are built by plain concatenation, so they fall inside the new directory
			// only if network ends with a path separator.
			modelFile = new File(network + "" + label + strings[16]);
		} else {
			modelFile = dir;
		}
		File normalizerFile = new File(network + "" + label + strings[8]);
		try {
			StandardizeSerializerStrategy strategy = new StandardizeSerializerStrategy();
			strategy.write(normalizer, new FileOutputStream(normalizerFile));
			// Passing false leaves the updater state out of the saved file.
			ModelSerializer.writeModel(model, modelFile, false);

			System.out.println(strings[6] + label + strings[13]);
		} catch (IOException e) {
			throw new UncheckedIOException(e); // the caller must not go on as if the network were saved
		}
	}

	/**
	 * Returns null if the file cannot be read or restored, so callers must check the result.
	 */
	public NormalizerStandardize loadNormalizer(String name) {
		File file = new File(strings[12] + name + strings[16]);

		try (FileInputStream in = new FileInputStream(file)) {
			StandardizeSerializerStrategy strategy = new StandardizeSerializerStrategy();
			return strategy.restore(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null after an IOException, so callers must check the result.
	 */
	public MultiLayerNetwork loadNetwork(String name) {
		File file = new File(strings[20] + name + strings[18]);
		try {

			return ModelSerializer.restoreMultiLayerNetwork(file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	private static final String[] strings;
	static {
		String[] strs = new String[21];
		int x = 0;
		String s = "";
		int l = s.length();
		char c = 20;
		int i = -1;
		int key = 5;
		boolean lastTable = false;

		// each chunk is prefixed by its length and decoded with a position-dependent XOR mask
		while (l > 0) {
			i++;
			// i has already moved past the length character, so the substring covers exactly c
			// characters.
			char[] cs = s.substring(i, i + c).toCharArray();
			int n = 0;
			do {
				int mask;
				switch (n % 7) {
				case 0:
					mask = 107;
					break;
				case 1:
					mask = 60;
					break;
				case 2:
					mask = 86;
					break;
				case 3:
					mask = 102;
					break;
				case 4:
					mask = 17;
					break;
				case 5:
					mask = 90;
					break;
				default:
					mask = 48;
					break;
				}
				// The mask cycles over seven values, so for n = 8 the index is 8 % 7 = 1 and the
				// character is XORed with key ^ 60.
				cs[n] = (char) (cs[n] ^ (key ^ mask));
				n++;
			} while (n < cs.length);
			strs[x++] = new String(cs).intern();

			i += c;
			if (i < l) {
				c = s.charAt(i);
				continue;
			}
			// The first table is followed by a second table that uses key 114 and a first chunk
			// length of 7; the loop stops once that second table is done.
			if (lastTable)
				break;
			s = "";
			l = s.length();
			c = 7;
			i = -1;
			key = 114;
			lastTable = true;
		}
		strings = strs;
	}

}
