package com.valnelin.spark.ml.etl

import com.valnelin.spark.ml.etl.params.{ParamsEncodingRootData}
import com.valnelin.spark.model.utils.{OneStat, Stats}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import scala.collection
import scala.collection.mutable
import scala.util.Random
import org.apache.spark.storage.StorageLevel

/**
  * Convert the logs in a format for multiclass classification.
  *
  * It also encodes one label column per class so a OneVsAll can be trained.
  *
  * @param uid : identifiable
  */
class EncodingRootData(override val uid: String) extends  Transformer with ParamsEncodingRootData {

  /**
   * Transient and lazy, so the logger is not serialised with the transformer and is recreated
   * where first used.
   */
  @transient lazy val logg: Logger = org.apache.log4j.Logger.getLogger(getClass.getName)
  logg.setLevel(Level.WARN)

  private var statsInfo = new Stats[String]()
  private var statsTest = new Stats[Double]()
  /**
   * These hold the Stats objects created at construction, and they share the entries added later.
   */
  val getStatsInfo: Stats[String] = statsInfo
  val getStatsTest: Stats[Double] = statsTest

  // These defaults are set during construction, so later setter calls override them.
  set(YHatColEncoding, "label")
  set(YHatColSplit, "split")

  /**
    * Create and EncodingRootData for transforming the dataset to have multiClassEncode,
    * OneVsAll labels and balanced samples.
    * @return EncodingRootData
    */
  def this() = this(Identifiable.randomUID("EncodeUseCase"))

  /**
    * Copy will create a new EncodingRootData with extra
    */
  def copy(extra: ParamMap): EncodingRootData = defaultCopy(extra)

  /**
    * Method for Transforming the Schema.
    *
    * !!!!!!! DO NOT USE SCHEMA INFORMATION TO INFORM THE META DATA ABOUT THE FIELD !!!!!!!!
    * !!!! THE META FIELD IS LOST ONCE WE DO A UDF FUNCTION !!!
    *
    * @param schema of the input DataFrame
    * @return the schema of the transformed DataFrame
    */
  override def transformSchema(schema: StructType): StructType = {
    // idCol, XCols and YCols are column positions, not names. An index outside the schema throws.
    val idField = schema.fields(this.getOrDefault(this.idCol))
    if (idField.dataType != IntegerType) throw new Exception(
      s"Input ${idField.name} type " +
        s"${idField.dataType} did not match input type IntegerType")
    this.getOrDefault(this.XCols).foreach({ e: Int =>
      val field = schema.fields(e)
      if (field.dataType != StringType) throw new Exception(
        s"Input ${field.name} type " +
          s"${field.dataType} did not match input type StringType")
    })
    // Stats are appended on every call, so calling transformSchema twice records duplicate
    // entries.
    statsInfo.elementsOfStats += new OneStat("multiclass_variable", List(schema.fields($(YCols)).name))
    statsInfo.elementsOfStats += new OneStat("multiclass_variable_multiencoding", List("multiClassEncode"))
    statsInfo.elementsOfStats += new OneStat("features", List($(YHatColAccountHistory).trim))
    var output = schema
      .add(StructField($(YHatColEncoding).trim, DoubleType, nullable = false))
      .add(StructField($(YHatColSplit).trim, BooleanType, nullable = false))
      .add(StructField($(YHatColAccountHistory).trim, ArrayType(DoubleType, false), nullable = false))
      .add(StructField("multiClassEncode", ArrayType(DoubleType, false), nullable = false))

    var oneVsAllClassses: List[String] = Nil
    var oneVsAllClassBalanceSplit: List[String] = Nil

    $(useCaseMapping) match {
      case Some(mapping) => {
        // Keys are sorted, then prepended, so the "oneVsAll" stat lists classes in reverse order.
        // Example: keys a, b, c give c, b, a.
        mapping.keySet.toList.sortBy(identity).foreach({ n: String =>
          oneVsAllClassses = n :: oneVsAllClassses
          output = output.add(StructField(n, DoubleType, nullable = false))
          if ($(BalanceSampling)) {
            oneVsAllClassBalanceSplit = s"${n}_split_balanced"::oneVsAllClassBalanceSplit
            output = output.add(StructField(s"${n}_split_balanced", DoubleType, nullable = false))
          }
        })
      }
      case None => {
        // One column per class, so NumberOfClasses = 3 gives class_0 to class_2, as the labels run 0 to 2.
        for (v <- 0 until $(NumberOfClasses)) {
          oneVsAllClassses = s"class_$v"::oneVsAllClassses
          output = output.add(StructField(s"class_$v", DoubleType, nullable = false))
          if ($(BalanceSampling)) {
            oneVsAllClassBalanceSplit = s"class_${v}_split_balanced"::oneVsAllClassBalanceSplit
            output = output.add(StructField(s"class_${v}_split_balanced", DoubleType, nullable = false))
          }
        }
      }
    }
    statsInfo.elementsOfStats += new OneStat("oneVsAll", oneVsAllClassses)
    output
  }

  /**
    * Set the id Column
    * @param value : Int must be a positive int
    * @return itself with the param set
    */
  def setIdCol(value: Int): this.type = {
    logg.warn(s"Setting the properties ${idCol.doc} mapping param to $value")
    set(idCol, value)
  }

  /**
    * Set the YCol, this must be an integer (for now..)
    * @param value : Int must be a positive int
    * @return itself with the param set
    */
  def setYCols(value: Int): this.type = {
    logg.warn(s"Setting the properties ${YCols.doc} mapping param to $value")
    set(YCols, value)
  }

  /**
    * Set the UseCaseMapping or an None
    * @param value : Option[Map[String, Double]], if not set for multi class. Otherwise
    *              UseCase:class i.e {"survey_started":0, "question_answered":1, "survey_finished":2}
    * @return itself with the param set
    */
  def setUseCaseMapping(value: Option[Map[String, Double]]): this.type = value match {
    case Some(d) => {
      logg.warn(s"Setting the properties ${useCaseMapping.doc} mapping param to $value")
      statsInfo.elementsOfStats += new OneStat("classes", d.toList.map({y:(String,Double) => s"${y._1}:${y._2}"}))
      set(useCaseMapping, value)
    }
    case None => {
      logg.warn(s"Setting the properties ${useCaseMapping.doc} mapping param to $value")
      set(useCaseMapping, None)
    }
  }

  def setLocUseCaseMapping(value: String):this.type = {
    logg.warn(s"Setting the properties ${LocUseCaseMapping.doc} mapping param to $value")
    set(LocUseCaseMapping, value)
  }

  /**
    * Set the columns that must be of StringType
    *
    * @param value : List of column indices
    * @return itself with the param set
    */
  def setXCols(value: List[Int]):this.type = {
    logg.warn(s"Setting the properties ${XCols.doc} mapping param to $value")
    set(XCols, value)
  }

  /**
    * Set the output of the split column
    *
    * @param value : String to be set as the name of the column
    * @return itself with the param set
    */
  def setYHatColSplit(value: String):this.type = {
    logg.warn(s"Setting the properties ${YHatColSplit.doc} mapping param to $value")
    set(YHatColSplit, value)
  }

  /**
    * Set the output of the account history column
    *
    * @param value : String to be set as the name of the column
    * @return itself with the param set
    */
  def setYHatColAccountHistory(value: String):this.type = {
    logg.warn(s"Setting the properties ${YHatColAccountHistory.doc} mapping param to $value")
    set(YHatColAccountHistory, value)
  }

  /**
    * Threshold to split the sets into training, validation (test if balanced)
    * @param value Must be Some Double ! greater than 0 and smaller than 1, None sets 0.7
    * @return itself with the param set
    */
  def setSplitThreshold(value: Option[Double]):this.type = value match {
    case Some(v) => {
      logg.warn(s"Setting the properties ${SplitThreshold.doc} mapping param to $value")
      statsInfo.elementsOfStats += new OneStat(SplitThreshold.name, List(v.toString))
      set(SplitThreshold, Some(v))
    }
    case None => {
      logg.warn(s"Setting the properties ${SplitThreshold.doc} mapping param to default 70%")
      statsInfo.elementsOfStats += new OneStat(SplitThreshold.name, List("0.7"))
      // None stores 0.7 explicitly, so SplitThreshold.get in transform finds a value.
      set(SplitThreshold, Some(0.7))
    }
  }

  def setBalanceSamplingMethod(value: String): this.type = {
    logg.warn(s"Setting the properties ${BalanceSamplingMethod.doc} mapping param to $value")
    // Only "minimum" or "percent" are accepted, and a failure is an AssertionError.
    assert(List("minimum", "percent").indexOf(value) >= 0, "Must ber minimum or percent")
    set(BalanceSamplingMethod, value)
  }

  /**
    * If sampling should be done to balance the number of samples by class
    * @param value Boolean
    * @return itself with the param set
    */
  def setBalanceSampling(value: Boolean) : this.type ={
    logg.warn(s"Setting the properties ${BalanceSampling.doc} mapping param to $value")
    set(BalanceSampling, value)
  }

  def setNumberOfClasses(value: Int): this.type = {
    logg.warn(s"Setting the properties ${NumberOfClasses.doc} mapping param to $value")
    set(NumberOfClasses, value)
  }

  private def encodeUseCase(mapUseCaseIndex: Map[String, Double]): UserDefinedFunction =
    // Use cases missing from the mapping are encoded as -1.0 rather than dropped.
    udf((useCase: String) => mapUseCaseIndex.getOrElse(useCase, -1.0))

  private val randomGenerator = scala.util.Random
  private def splitNoBalanced(randomNumGen: Random = randomGenerator,threshold: Double): UserDefinedFunction =
    udf((id: Int)=> {
      val r = randomNumGen.nextDouble()
      var whichGroup = 0
      // The threshold splits [0,1) into train, then two equal halves of the rest. Example
      // threshold 0.7: the cut is 1 - 0.3/2 = 0.85, so about 70% train, 15% validation and 15%
      // test. The id argument does not affect the draw.
      if (r <= threshold) {
        whichGroup = 0
      } else if (r >= threshold && (1.0 - (1.0 - threshold) / 2.0) > r) {
        whichGroup = 1
      } else if (r >= (1.0 - (1.0 - threshold) / 2.0)) {
        whichGroup = 2
      }
      whichGroup
    })

  /**
    * Add one to the count of the class elem
    */
  private def withIn(aggregator: mutable.Map[Double, Double],
                           elem: Double):  mutable.Map[Double, Double]= {
    aggregator += (elem -> (aggregator.getOrElse(elem, 0.0)+ 1))
    aggregator
  }
  private def between(aggregator: collection.mutable.Map[Double, Double],
                      elem: collection.mutable.Map[Double, Double]): collection.mutable.Map[Double, Double]= {
    for ((k,v) <- elem) {
      aggregator += (k ->(aggregator.getOrElse(k, 0.0) + v))
    }
    aggregator
  }
  private def getFreqsPerClass(dataset: Dataset[_],
                               colunName: String = $(YHatColEncoding)): collection.immutable.Map[Double, Double]={
    import dataset.sqlContext.implicits._
    val classcolumn: RDD[Double] = dataset.select(col(colunName)).as[Double].rdd
    // Spark hands each partition its own copy of the zero map, so withIn can mutate it. The
    // between function merges the per-partition maps on the driver.
    classcolumn.aggregate(collection.mutable.Map[Double, Double]())(withIn, between).toMap
  }

  /**
    * Generates a map to know what fraction of the classes to return.
    * It is based on returning the samples of the class with less number of samples
    *
    * @return Map to know what faction of the data to return
    */
  private def returnThresholdsPerClassMutiClass(classCount: Map[Double, Double],
                                                totalNumOfSamples: Double,
                                                method: String):Map[Double, Double]={
    var outputtedFreqs: Map[Double, Double]= Map()
    // Each class keeps 0.7 times the smallest count over its own count, so every class expects the
    // same number of training rows. Example counts {0: 100, 1: 400}: thresholds {0: 0.7, 1:
    // 0.175}, about 70 training rows each. Empty counts make head throw.
    val minNum = classCount.toList.sortBy(x => x._2).head
    for ((k,v) <- classCount) {
      outputtedFreqs  = outputtedFreqs + (k-> 0.7 * (minNum._2 / v))
    }
    outputtedFreqs
  }

  /**
    * Generates a map to know what fraction of the classes to return.
    * Each class gets 0.7 times its share of all the samples.
    *
    * @return Map to know what faction of the data to return
    */
  private def returnThresholdsPerClassOneVsAll(classCount: Map[Double, Double],
                                                totalNumOfSamples: Double,
                                                method: String):Map[Double, Double]={
    var outputtedFreqs: Map[Double, Double]= Map()
    val total = classCount.toList.map({x=>x._2}).sum
    for ((k,v) <- classCount) {
      // Each class gets 0.7 times its share of all rows. Example counts {0.0: 900, 1.0: 100}:
      // thresholds {0.0: 0.63, 1.0: 0.07}.
      outputtedFreqs = outputtedFreqs + (k-> 0.7 * (v / total))
    }
    outputtedFreqs
  }

  /**
    * Split the data set with the same amount of classes.
    * @return 0 for training, 1 for validation, 2 for test
    */
  private def splitBalancedMulticlass(randomNumGen: Random = randomGenerator,
                           threshold: Double,
                           thresholdPerClasss: Map[Double, Double]): UserDefinedFunction =
    udf((classId: Int)=> {
      val r = randomNumGen.nextDouble()
      // Class thresholds from returnThresholdsPerClassMutiClass are at most 0.7, so the bands are
      // train up to the class threshold, validation up to 0.8, and test from 0.8. Example
      // threshold 0.175: train 17.5%, validation 62.5%, test 20%. A label missing from the map
      // throws on lookup.
      if (r <= thresholdPerClasss(classId.toDouble)) {0} else if (r >= 0.8) {2} else {1}
    })

  private def splitBalancedOneVsAll(randomNumGen: Random = randomGenerator,
                                      threshold: Double,
                                      thresholdPerClasss: Map[Double, Double]): UserDefinedFunction =
    udf((classId: Int)=> {
      val r = randomNumGen.nextDouble()
      val t = thresholdPerClasss(1.0)
      // The lookup needs key 1.0 in the counts of this one-vs-all column, so a class with no rows
      // throws NoSuchElementException. For positives (1), r <= 1-t gives train, then r <= 0.8
      // gives validation, else test. For negatives, r >= 1-t gives train, then r >= 0.8 gives
      // test, else validation. Example t = 0.07: positives split as up to 0.93 train and 0.93+
      // test, and negatives as 0.93+ train, 0.8 to 0.93 test, below 0.8 validation.
      if (classId == 1.0) {
        if (1.0-t >= r) {0} else if (r <= 0.8) {1} else 2
      } else {
        if (r >= 1.0-t) {0} else if (r >= 0.8) {2} else 1
      }
    })

  private def expandToVector(elems: List[Double], s:Int): Array[Double] ={
    var out = Array.fill[Double](s)(0.0)
    for (i <- elems) {
      // Counts each label into its slot. Example: labels [0.0,2.0,2.0] with s = 3 give [1,0,2]. A
      // label of -1.0, which is given to an unmapped use case, is not counted; a label of s or
      // more throws ArrayIndexOutOfBoundsException.
      if (i >= 0) out(i.toInt)+=1.0
    }
    out
  }

  // Scales the history so that it sums to one
  val normalized= udf((b: mutable.WrappedArray[Double])=>{
    val s = b.sum
    // A history that sums to zero is returned unchanged, which avoids dividing by zero. Example:
    // [1,0,3] becomes [0.25,0,0.75].
    if (s > 0) b.map(e=> e/s) else b
  })

  private def groupeUseCaseByAccount(dataset: Dataset[_], s:Int ): DataFrame = {
    val toGroupId = dataset.schema.fields($(idCol)).name
    var idAndLabel = dataset.select(col(toGroupId),col($(YHatColEncoding)))
    import dataset.sqlContext.implicits._
    // Groups all labels of one id, and the schema field at idCol must be IntegerType, into one
    // count vector of length s.
    val grouped = idAndLabel.as[(Int, Double)].rdd.keyBy(_._1 ).groupByKey.map({elem => (elem._1, expandToVector(elem._2.map(_._2).toList,s )) })
    var groupedSchema = new StructType().
      add(StructField(toGroupId, IntegerType, false)).
      add(StructField($(YHatColAccountHistory), ArrayType(DoubleType, false), false))
    val groupedRddRow: RDD[Row] = grouped.map({ elem => Row(elem._1, elem._2) })
    // The history frame always has ten partitions, whatever the input size.
    dataset.sqlContext.createDataFrame(groupedRddRow, groupedSchema).repartition(10)
  }

  def encodeMulticlass(s:Int): UserDefinedFunction = udf((cla: Double) => {
      var out = Array.fill[Double](s)(0.0)
      // The label must lie in [0, s), otherwise the index throws; -1.0 from an unknown use case
      // leaves every slot 0.
      if (cla >= 0) out(cla.toInt) = 1.0
      out
    })

  def encodeUnitClass(i: Double): UserDefinedFunction = udf((s: Double) => {
    if (i == s) 1.0  else 0.0
  })

  // Removes the current record (its label) from the account history
  val resetHistory = udf((a: Double, b: mutable.WrappedArray[Double])=>{
    val i =  a.toInt
    // Subtracts the current row's own label from the account history, and it changes the array in
    // place. Example: history [1,0,2] with label 2 becomes [1,0,1]. This reads the literal "label"
    // column, which matches YHatColEncoding only while that keeps its default. An unknown use case
    // (-1) was never counted, so nothing is taken away.
    if (i >= 0) b.update(i, b(i) - 1)
    b
  })

  /**
    * Method to encode the RootData and create multiclass and oneVsAll features.
    * @param dataset : Input dataset.
    * @return The encoded DataFrame
    */
  def transform(dataset: Dataset[_]): DataFrame = {
    val useCaseColName = dataset.schema.fields($(YCols)).name
    val idColName = dataset.schema.fields($(idCol)).name
    val output: DataFrame = $(useCaseMapping) match {
      case Some(mapping) => {
        statsTest.elementsOfStats += new OneStat("parameters:number_of_classes", List(mapping.size.toDouble))
        statsInfo.elementsOfStats += new OneStat("parameters:classes", List(mapping.map({x => s"${x._1}:${x._2}"}).mkString(",")))
        //#############################################
        //# CLASS ENCODING AND TRAIN, VALIDATION  SPLIT
        //#############################################
        // TODO : Check that the col exists
        val splitTrainValidationTest: DataFrame = dataset.select(
          col("*"),
          encodeUseCase(mapping)(dataset.col(useCaseColName)).as($(YHatColEncoding)),
          splitNoBalanced(randomGenerator, $(SplitThreshold).get)(dataset.col(idColName)).as($(YHatColSplit)))
        logg.warn(s"Repartioning the data by class and in ${mapping.size * 2} partitions")
        // Hash-partitions rows by label into two partitions per class. Example: 3 classes give 6
        // partitions.
        val splitTrainValidationTestRepartiition = splitTrainValidationTest.repartition(mapping.size * 2, col($(YHatColEncoding)))
        // Persisting, then counting, materialises the random split columns, so later actions read
        // the same draws. MEMORY_ONLY_2 keeps no disk copy, so an evicted partition is recomputed
        // with fresh random numbers.
        splitTrainValidationTestRepartiition.persist(StorageLevel.MEMORY_ONLY_2)
        splitTrainValidationTestRepartiition.count()
        // Class balancing
        var counts = getFreqsPerClass(splitTrainValidationTest)
        var classThreshold = returnThresholdsPerClassMutiClass(
          counts, splitTrainValidationTestRepartiition.count() * $(SplitThreshold).get, $(BalanceSamplingMethod))

        val splitNameVar = $(YHatColSplit)
        var splitTrainValidationTestBalanced = if ($(BalanceSampling)) {
          logg.warn("Creating the balance set for multiclass")
          val out = splitTrainValidationTestRepartiition.select(col("*"),
            splitBalancedMulticlass(randomGenerator, $(SplitThreshold).get, classThreshold)(
              splitTrainValidationTestRepartiition.col($(YHatColEncoding)))
              .as(s"${splitNameVar}_balanced"))
          statsTest.elementsOfStats += new OneStat("split_balance:train_balanced",
            List(out.filter(col(s"${splitNameVar}_balanced") === 0).count().toDouble))
          statsTest.elementsOfStats += new OneStat("split_balance:validation_balanced",
            List(out.filter(col(s"${splitNameVar}_balanced") === 1).count().toDouble))
          statsTest.elementsOfStats += new OneStat("split_balance:test_balanced",
            List(out.filter(col(s"${splitNameVar}_balanced") === 2).count().toDouble))
          out
        } else {
          splitTrainValidationTestRepartiition
        }
        //#################################
        //# MultiClass
        //#################################
        var encodeType = splitTrainValidationTestBalanced.select(
          col("*"), encodeMulticlass(mapping.size)(
            splitTrainValidationTestBalanced.col($(YHatColEncoding))).as("multiClassEncode"))
        //#################################
        //# One vs ALL
        //#################################
        logg.warn("Persisting encodeType")
        encodeType.persist(StorageLevel.MEMORY_ONLY_2)
        encodeType.count()
        // The earlier cache is released only after encodeType has been persisted and counted.
        splitTrainValidationTestRepartiition.unpersist()
        logg.warn(s"Creating  the one vs all labels : ")

        // Keys are sorted so the one-vs-all columns come out in a stable order.
        mapping.toList.sortBy(_._1).foreach({ n: (String,Double) => {
          encodeType = encodeType.select(col("*"), encodeUnitClass(n._2)(col($(YHatColEncoding))).as(n._1))
          if ($(BalanceSampling)) {
              logg.warn(s" Creating the balance set for onevsall ${n._1} ${n._2} ")
              counts = getFreqsPerClass(encodeType, n._1)
              classThreshold = returnThresholdsPerClassOneVsAll(
                counts, (encodeType.count() * $(SplitThreshold).get).toInt, $(BalanceSamplingMethod))
              // Each class adds its own balanced split column next to its 0/1 label.
              encodeType = encodeType.select(col("*"),
                splitBalancedOneVsAll(randomGenerator, $(SplitThreshold).get, classThreshold)(
                encodeType.col(n._1)).as(s"${n._1}_split_balanced"))
              statsTest.elementsOfStats += new OneStat(
                s"split_balance:${n._1}_train_balanced",
                List(encodeType.filter(col(s"${n._1}_split_balanced") === 0).count().toDouble))
              statsTest.elementsOfStats += new OneStat(
                s"split_balance:${n._1}_validation_balanced",
                List(encodeType.filter(col(s"${n._1}_split_balanced") === 1).count().toDouble))
              statsTest.elementsOfStats += new OneStat(
                s"split_balance:${n._1}_test_balanced",
                List(encodeType.filter(col(s"${n._1}_split_balanced") === 2).count().toDouble))
            }
          }
        })

        logg.warn("Eliminating the current record from history")
        // This is an inner join on the id column name, so ids without history rows are dropped.
        val joiningHistory = encodeType.join(
          groupeUseCaseByAccount(splitTrainValidationTestBalanced, mapping.size), idColName)

        joiningHistory.show()

        var resertJoinHistory = joiningHistory.select(col("*"),
          resetHistory(col("label"), col($(YHatColAccountHistory)))
            .as(s"reset_${$(YHatColAccountHistory)}"))
          .drop($(YHatColAccountHistory))
          .withColumnRenamed(s"reset_${$(YHatColAccountHistory)}", $(YHatColAccountHistory))

        var resertJoinHistoryNormalized = resertJoinHistory.select(col("*"),
          normalized(col($(YHatColAccountHistory))).as(s"normalized"))
          .drop($(YHatColAccountHistory))
          .withColumnRenamed("normalized", $(YHatColAccountHistory))
        logg.warn("Normalized reset history")
        resertJoinHistoryNormalized.show(false)

        resertJoinHistoryNormalized

      }
      case None => {
        //#############################################
        //# CLASS ENCODING AND TRAIN, VALIDATION  SPLIT
        //#############################################
        // TODO : Check that the col exists
        val splitTrainValidationTest: DataFrame = dataset.select(col("*"),
          dataset.col(useCaseColName).as($(YHatColEncoding)),
          splitNoBalanced(randomGenerator, $(SplitThreshold).get)(dataset.col(idColName)).as($(YHatColSplit)))
        // Class balancing
        var counts = getFreqsPerClass(splitTrainValidationTest)
        var classThreshold = returnThresholdsPerClassMutiClass(counts,
          splitTrainValidationTest.count() * $(SplitThreshold).get, $(BalanceSamplingMethod))
        val splitNameVar = $(YHatColSplit)
        var splitTrainValidationTestBalanced = if ($(BalanceSampling)) {
          val out = splitTrainValidationTest.select(col("*"),
            splitBalancedMulticlass( randomGenerator, $(SplitThreshold).get, classThreshold)(
              splitTrainValidationTest.col($(YHatColEncoding)))
              .as(s"${splitNameVar}_balanced"))
          statsTest.elementsOfStats += new OneStat("split_balance:train_balanced",
            List(out.filter(col(s"${splitNameVar}_balanced") === 0).count().toDouble))
          statsTest.elementsOfStats += new OneStat("split_balance:validation_balanced",
            List(out.filter(col(s"${splitNameVar}_balanced") === 1).count().toDouble))
          statsTest.elementsOfStats += new OneStat("split_balance:test_balanced",
            List(out.filter(col(s"${splitNameVar}_balanced") === 2).count().toDouble))
          out
        } else {
          splitTrainValidationTest
        }
        //#################################
        //# MultiClass
        //#################################
        var encodeType = splitTrainValidationTestBalanced.select(
          col("*"), encodeMulticlass($(NumberOfClasses))(
            splitTrainValidationTestBalanced.col($(YHatColEncoding))).as("multiClassEncode"))

        //#################################
        //# One vs ALL
        //#################################
        logg.warn("Persisting encodeType")
        encodeType.persist(StorageLevel.MEMORY_ONLY_2)
        encodeType.count()
        splitTrainValidationTest.unpersist()
        statsInfo.elementsOfStats += new OneStat("parameters:classes",
          Range(0, $(NumberOfClasses)).toArray.map({x=>s"class_$x:$x"}).toList)
        statsTest.elementsOfStats += new OneStat("parameters:number_of_classes",
          List($(NumberOfClasses).toDouble))
        for (v <- Range(0, $(NumberOfClasses))) {
          encodeType = encodeType.select(col("*"),
            encodeUnitClass(v.toDouble)(col($(YHatColEncoding))).as(s"class_$v"))
          if ($(BalanceSampling)){
            logg.warn(s" Creating the balance set for onevsall ${v} ")
            statsTest.elementsOfStats += new OneStat(
              "parameters:split_threshold", List($(SplitThreshold).get))
            counts = getFreqsPerClass(encodeType,s"class_$v")
            classThreshold = returnThresholdsPerClassOneVsAll(
              counts, encodeType.count() * $(SplitThreshold).get, $(BalanceSamplingMethod))
            encodeType = encodeType.select(col("*"),
              splitBalancedOneVsAll(
                randomGenerator, $(SplitThreshold).get, classThreshold)(
                encodeType.col(s"class_$v")).as(s"class_${v}_split_balanced")
            )
            statsTest.elementsOfStats += new OneStat(
              s"split_balance:${v}_train_balanced",
              List(encodeType.filter(col(s"class_${v}_split_balanced") === 0).count().toDouble))
            statsTest.elementsOfStats += new OneStat(
              s"split_balance:${v}_validation_balanced",
              List(encodeType.filter(col(s"class_${v}_split_balanced") === 1).count().toDouble))
            statsTest.elementsOfStats += new OneStat(
              s"split_balance:${v}_test_balanced",
              List(encodeType.filter(col(s"class_${v}_split_balanced") === 2).count().toDouble))
          }
        }

        logg.warn("Eliminating the current record from history")

        val joiningHistory = encodeType.join(
          groupeUseCaseByAccount(splitTrainValidationTest, $(NumberOfClasses)), idColName)

        joiningHistory.show()

        var resertJoinHistory = joiningHistory.select(col("*"),
          resetHistory(col("label"), col($(YHatColAccountHistory)))
            .as(s"reset_${$(YHatColAccountHistory)}"))
          .drop($(YHatColAccountHistory))
          .withColumnRenamed(s"reset_${$(YHatColAccountHistory)}", $(YHatColAccountHistory))

        var resertJoinHistoryNormalized = resertJoinHistory.select(col("*"),
          normalized(col($(YHatColAccountHistory))).as(s"normalized"))
          .drop($(YHatColAccountHistory))
          .withColumnRenamed("normalized", $(YHatColAccountHistory))
        logg.warn("Normalized reset history")
        resertJoinHistoryNormalized.show(false)

        resertJoinHistoryNormalized

      }
    }
    statsTest.elementsOfStats += new OneStat("split:train",
      List(output.filter(col($(YHatColSplit)) === 0).count().toDouble))
    statsTest.elementsOfStats += new OneStat("split:validation",
      List(output.filter(col($(YHatColSplit)) === 1).count().toDouble))
    statsTest.elementsOfStats += new OneStat("split:test",
      List(output.filter(col($(YHatColSplit)) === 2).count().toDouble))
    statsInfo.elementsOfStats += new OneStat(
      "parameters:balance_sampling", List($(BalanceSampling).toString))
    statsInfo.elementsOfStats += new OneStat(
      "parameters:balance_sampling_method", List($(BalanceSamplingMethod)))
    statsInfo.elementsOfStats += new OneStat(
      "parameters:covariates", List($(XCols).toString))
    statsInfo.elementsOfStats += new OneStat(
      "parameters:label", List($(YCols).toString))
    // Copies label into original_classes, so the class index stays available if label is changed
    // downstream.
    output.withColumn("original_classes", col("label"))

  }
}
