/*
 * Spark ML model that applies a multiclass logistic regression model, a list of named one-vs-all
 * binary models, or both, and writes their predictions into columns named with a configurable
 * prefix. transform first makes sure "features" is a vector column and drops leftover prediction,
 * rawPrediction and probability columns. It then runs the multiclass model and afterwards
 * aggregateOneVsAllModels, which chains the binary models and collects the list positions of those
 * predicting 1.0 into an array. transformSchema declares the same added columns, and save writes
 * whichever models are present as object files, plus a creation-date text file.
 */
package com.valnelin.spark.ml.logistic_regression

import java.text.SimpleDateFormat
import java.util.Calendar

import com.valnelin.spark.ml.utils.TypeformModels
import com.valnelin.spark.model.utils.{DeleteRDD, WriteTxtFile}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml.classification.LogisticRegressionModel
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.Model
import org.apache.spark.sql._
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

import scala.collection.mutable.WrappedArray
import scala.util.Try
class TypeformLogisticRegressionModel(override val uid: String,oneVsAllModels: Option[List[(String,LogisticRegressionModel)]], multiclassModel: Option[LogisticRegressionModel])
  extends  Model[TypeformLogisticRegressionModel]
    with TypeformModels with LogisticRegressionParamsTransform {

  /**
   * Transient and lazy so the logger is not serialised with the model but rebuilt on first use.
   */
  @transient lazy val logg = Logger.getLogger(this.getClass.getName)
  logg.setLevel(Level.WARN)
  // With this default prefix the output columns are "logistic_multiclasss_model_label" and
  // "logistic_oneVsAll_model_label".
  this.setLgPrefixEnsembleModelPredictionName("logistic_")

  /**
   * Returns the positions holding exactly 1.0, as doubles: [0.0, 1.0, 1.0] gives [1.0, 2.0]; an
   * empty array or one with no 1.0 gives an empty array.
   */
  val classesChosen = udf((a:WrappedArray[Double])=>{

    val  r:Option[Array[(Double,Int)]] = a.isEmpty match {
      case false=>a.toArray.zipWithIndex.filter(_._1==1.0) match {case x if x.isEmpty => None case x => Some(x) }
      case true => None
    }
    val prediction:Array[Double] = r match {
      case None=>Array[Double]()
      case Some(x)=> x.map(_._2.toDouble)

    }
    prediction

  })

  val addDoubleToArray = udf((a:WrappedArray[Double],d:Double)=>{

    (a.toList:+d).toArray

  })


  /**
   * The copy shares the same wrapped model instances; only param values are copied.
   */
  override def copy(extra: ParamMap): TypeformLogisticRegressionModel = {
    copyValues(new TypeformLogisticRegressionModel(uid, oneVsAllModels, multiclassModel), extra).setParent(parent)
  }
  override def transformSchema(schema: StructType): StructType = {

    // the prediction columns that transform adds
    var output = schema

    this.multiclassModel match {
      case Some(_)=>
        // fieldIndex throws if "multiClassEncode" is absent; when present, it must be a Double
        // column.
        if( schema.fields(schema.fieldIndex("multiClassEncode")).dataType!= DoubleType)
          throw new Exception(s"Input type for form_id  ${schema.fields(schema.fieldIndex("multiClassEncode")).dataType} , it should be DoubleType)")

        output = output.add(StructField($(LgPrefixEnsembleModelPredictionName)+"multiclasss_model_label", DoubleType))
      case None=>
    }

    oneVsAllModels match {
      case Some(vNames)=>
        vNames.foreach(vName=> {
          // Every one-vs-all model name must also be an existing Double column of the input.
          if (schema.fields(schema.fieldIndex(vName._1)).dataType != DoubleType)
            throw new Exception(s"Input type for form_id  ${schema.fields(schema.fieldIndex(vName._1)).dataType} , it should be DoubleType)")
        })

        output = output.add(StructField($(LgPrefixEnsembleModelPredictionName)+"oneVsAll_model_label", ArrayType(DoubleType,false)))
      case None=>
    }

    output
  }

  /**
   * Appends i only when the binary prediction d equals 1.0; otherwise the array is returned
   * unchanged.
   */
  def withCallPredicted(i:Double) = udf((a: WrappedArray[Double], d: Double) => (d==1.0) match {case true => a:+i  case false=>a})

  def aggregateOneVsAllModels(data:Dataset[_],models:List[(String,LogisticRegressionModel)]) ={

    // Starts every row with an empty array that each model in turn may extend.
    var output = data.toDF().withColumn("all_predicted",lit(Array[Double]())).drop("rawPrediction")
    for ((( clas_name,mod),idx) <- models.zipWithIndex) {

      // Each model emits prediction, rawPrediction and probability; removing them before the next
      // model runs avoids duplicate column names.
      output= mod.transform(output).drop("rawPrediction").drop("probability")
      logg.warn(s"Running onevsall on data data form ${clas_name} -- ${idx}")
      // The recorded value is the model's list position, not its class name: three models
      // predicting 1.0, 0.0, 1.0 yield [0.0, 2.0].
      output = output.select(col("*"), withCallPredicted(idx)(col("all_predicted"),col("prediction")).as("tmp_all_predicted"))
        .drop("prediction")
        .drop("all_predicted")
        .withColumnRenamed("tmp_all_predicted","all_predicted")


    }
    // Named "prediction" so that transform can rename it with the prefix.
    output.withColumnRenamed("all_predicted","prediction")

  }


  def setLgPrefixEnsembleModelPredictionName(value: String): this.type = {
    this.logg.warn(s"Setting the properties ${this.LgPrefixEnsembleModelPredictionName.doc} mapping param to $value")
    set(LgPrefixEnsembleModelPredictionName, value)

  }

  def arrayToVector= udf((a:WrappedArray[Double])=>new DenseVector(a.toArray) )

  override def transform(dataset: Dataset[_]): DataFrame = {

    val noFeatures =  !dataset.dtypes.exists(_._1 =="features")
    val toVectDataSet = noFeatures match {

      case false=>
        dataset.dtypes.toMap match {
              // Keeps the column as is only when the type string reported by dtypes names the ml
              // Vector type.
              case x if x("features").contains("spark.ml.linalg.Vector") =>
                dataset.toDF().drop("prediction").drop("rawPrediction").drop("probability")
              case _=>
                // Any other type is treated as an array of doubles and converted to a DenseVector
                // under the same column name.
                dataset.withColumn("featuresToVec",arrayToVector(col("features"))).drop("features")
                  .withColumnRenamed("featuresToVec","features").drop("prediction").drop("rawPrediction").drop("probability")
              }
      case true=>
        dataset.toDF().drop("prediction").drop("rawPrediction").drop("probability")
    }

    val prefix =$(LgPrefixEnsembleModelPredictionName)

    (this.multiclassModel,this.oneVsAllModels) match {
      case (Some(multiclassRequested),Some(oneVsAllRequested))=>

        logg.warn(" Multiclass and oneVsAll models given")
        // The multiclass prediction is renamed at once, freeing the "prediction" name that the
        // one-vs-all models write next.
        val output = multiclassRequested
          .transform(toVectDataSet)
          .withColumnRenamed("prediction",prefix+"multiclasss_model_label")
          .drop("rawPrediction")
          .drop("probability")

        this.aggregateOneVsAllModels(output,oneVsAllRequested)
            .withColumnRenamed("prediction",prefix+"oneVsAll_model_label")

      case (Some(multiclassRequested),None)=>
        logg.warn("ONEVSALL MODEL NOT GIVEN")
        multiclassRequested
          .transform(toVectDataSet)
          .withColumnRenamed("prediction",prefix+"multiclasss_model_label")
          .drop("rawPrediction")
          .drop("probability")
      case (None,Some(oneVsAllRequested))=>
        logg.warn("MULTICLASS MODEL NOT GIVEN")
        this.aggregateOneVsAllModels(toVectDataSet,oneVsAllRequested)
          .withColumnRenamed("prediction",prefix+"oneVsAll_model_label")
          .drop("rawPrediction")
          .drop("probability")

      case  (None,None)=>
        logg.error("COULDN'T MAKE TRANSFORMATION AS NO MODELS WHERE GIVEN.CHECK TRAINING")
        // With no models, the original dataset comes back unchanged, including any old prediction
        // columns.
        dataset.toDF()

    }

  }

  def save(loc:String, sc:SparkSession, prof:String)={
    import sc.sqlContext.implicits._

    (this.oneVsAllModels,this.multiclassModel) match {
      case (Some(ovaModel),Some(mulModel))=>

        logg.warn($"Saving ${this.getClass.getName} : Both Multiclass and One versus all")
        DeleteRDD.delete(loc+"oneVsAll.model", prof)
        sc.sparkContext.parallelize(ovaModel).saveAsObjectFile("s3a://"+loc + "oneVsAll.model")

        DeleteRDD.delete(loc+"multiclass.model", prof)
        sc.sparkContext.parallelize(List(mulModel)).saveAsObjectFile("s3a://"+loc + "multiclass.model")

        // The date is written as day-month-year into a local model.created.txt, which is deleted
        // first (any failure ignored by Try) and then copied to loc.
        val format = new SimpleDateFormat("dd-MM-yyyy")
        import better.files._

        //Writing down the creation date
        val f = File("model.created.txt")
        (Try(f.delete()))
        val dateText = format.format(Calendar.getInstance().getTime())
        WriteTxtFile.write(f.append(dateText).path.toString, loc+ "model.created.txt", prof)

      // Only the one-vs-all models are written in this branch.
      case (Some(ovaModel),None)=>
        logg.warn($"Saving ${this.getClass.getName} : Multiclass")
        DeleteRDD.delete(loc+"oneVsAll.model", prof)
        sc.sparkContext.parallelize(ovaModel).saveAsObjectFile("s3a://"+loc + "oneVsAll.model")

        val format = new SimpleDateFormat("dd-MM-yyyy")
        import better.files._

        //Writing down the creation date
        val f = File("model.created.txt")
        (Try(f.delete()))
        val dateText = format.format(Calendar.getInstance().getTime())
        WriteTxtFile.write(f.append(dateText).path.toString, loc+ "model.created.txt", prof)

      // Only the multiclass model is written in this branch.
      case (None,Some(mulModel))=>
        logg.warn($"Saving ${this.getClass.getName} : OneVsAll")


        DeleteRDD.delete(loc+"multiclass.model", prof)
        sc.sparkContext.parallelize(List(mulModel)).saveAsObjectFile("s3a://"+loc + "multiclass.model")


        val format = new SimpleDateFormat("dd-MM-yyyy")
        import better.files._

        //Writing down the creation date
        val f = File("model.created.txt")
        (Try(f.delete()))
        val dateText = format.format(Calendar.getInstance().getTime())
        WriteTxtFile.write(f.append(dateText).path.toString, loc+ "model.created.txt", prof)

      // Nothing is written, not even the creation-date file.
      case  (None,None)=> logg.warn($"Saving ${this.getClass.getName} :NOT MODELS SAVE")

    }

  }

}
