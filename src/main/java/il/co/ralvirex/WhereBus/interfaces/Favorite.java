package il.co.ralvirex.WhereBus.interfaces;

//this class has no implementation. it's just a marker for all the different types of favorites
public interface Favorite {

}
